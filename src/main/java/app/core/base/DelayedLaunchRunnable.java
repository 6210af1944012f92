/*
 * Launches the slideshow screen from the application context rather than from the splash. The task
 * the constructor receives is only stored; run does not use it.
 */
package app.core.base;

import android.content.Intent;

import com.velvoria.ergsart_slideshow.MainApplication;
import com.velvoria.ergsart_slideshow.main_slideshow;
import com.velvoria.ergsart_slideshow.splash;

/**
 * Starts the slideshow once the startup task is done, in a new task that clears the splash's.
 */
public class DelayedLaunchRunnable implements Runnable {
	public final splash.StartupTask task;

	public DelayedLaunchRunnable(splash.StartupTask task) {
		this.task = task;
	}

	public void run() {
		Intent intent = new Intent(MainApplication.instance, main_slideshow.class);
		// A start from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, and CLEAR_TASK empties
		// that task so Back cannot return to the splash.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		MainApplication.instance.startActivity(intent);
	}
}
