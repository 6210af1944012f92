package com.velvoria.ergsart_slideshow;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Handle user actions in the settings menu
 *
 */

public class DurationPickListener implements DialogInterface.OnClickListener {
	public final PlaybackMenuListener playback;

	public DurationPickListener(PlaybackMenuListener playbackMenuListener) {
		this.playback = playbackMenuListener;
	}

	/**
	 * which indexes durations, so the shown list must not be longer than durations. The index, not
	 * the value, is persisted, so reordering durations changes what saved choices mean.
	 */
	public void onClick(DialogInterface dialog, int which) {
		playback.slideshow.duration = playback.slideshow.durations[which];
		playback.slideshow.cancelNextSlide();
		playback.slideshow.scheduleNextSlide();
		SharedPreferences.Editor prefsEdit = main_slideshow.preferences.edit();
 		prefsEdit.putInt("slideshow_duration", which);
 		prefsEdit.commit();
		Toast.makeText(playback.context, playback.slideshow.getString(R.string.done), Toast.LENGTH_SHORT).show();

	}
}
