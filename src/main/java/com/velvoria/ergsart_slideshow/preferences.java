/*
 * Shows the settings screen built from the preferences XML resource; its values are stored in the
 * default shared preferences that the rest of the app reads.
 */
package com.velvoria.ergsart_slideshow;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen.
 */
public class preferences extends PreferenceActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
