package com.velvoria.ergsart_slideshow;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Handle user actions in the settings menu
 *
 */

public class DurationChoiceListener implements DialogInterface.OnClickListener {
	public final SlideshowSettingsListener settings;

	public DurationChoiceListener(SlideshowSettingsListener slideshowSettingsListener) {
		this.settings = slideshowSettingsListener;
	}

	/**
	 * which indexes durations, so the shown list must not be longer than durations. The index, not
	 * the value, is saved, so reordering durations changes what saved choices mean.
	 */
	public void onClick(DialogInterface dialog, int which) {
		settings.menu.slideshow.duration = settings.menu.slideshow.durations[which];
		settings.menu.slideshow.cancelNextSlide();
		settings.menu.slideshow.scheduleNextSlide();
		SharedPreferences.Editor prefsEdit = main_slideshow.preferences.edit();
 		prefsEdit.putInt("slideshow_duration", which);
 		prefsEdit.commit();
		Toast.makeText(settings.context, settings.menu.slideshow.getString(R.string.done), Toast.LENGTH_SHORT).show();

	}
}
