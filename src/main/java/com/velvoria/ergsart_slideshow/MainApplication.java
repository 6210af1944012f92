/*
 * Sets up process-wide state: it records the device HTTP user agent in a static field when
 * constructed, installs multidex support as the base context attaches, and on creation publishes
 * itself as instance and starts Firebase Analytics and Flurry.
 */
package com.velvoria.ergsart_slideshow;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The main app class that extends the Application class
 *
 */
public class MainApplication extends MultiDexApplication {

	/**
	 * Set in onCreate, so it is null before the application has been created.
	 */
	public static MainApplication instance;

    public MainApplication() {
        try {
            userAgent = System.getProperty("http.agent");
        } catch (Exception e){

        }
    }

    @Override
    public void attachBaseContext(Context base) {
        MultiDex.install(base);
        super.attachBaseContext(base);
    }



	
	 public static String userAgent = "";
	    
		public void onCreate() {
			super.onCreate();
			instance = this;
			FirebaseAnalytics.getInstance(this);

			FlurryAgent.Builder config = new FlurryAgent.Builder();
			config.withLogEnabled(true);
			config.build(this, "YOUR_FLURRY_API_KEY");

		}
		

}
