/*
 * Acts on the five-row playback dialog: rows 0 to 4 stop the slideshow, start or resume it, jump
 * to the first or last slide, or open a duration list handled by DurationPickListener.
 */
package com.velvoria.ergsart_slideshow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Handle user actions in the playback menu
 *
 */

public class PlaybackMenuListener implements DialogInterface.OnClickListener {
	public final Context context;
	public final main_slideshow slideshow;

	public PlaybackMenuListener(main_slideshow slideshow,
			Context context) {
		this.slideshow = slideshow;
		this.context = context;
	}

	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			main_slideshow.stopSlideshow(slideshow);
			break;

		case 1:
			main_slideshow.startSlideshow(slideshow);
			break;

		case 2:
			slideshow.pager.setCurrentItem(0);
			break;
		// The last page index is slideTitles.length - 1, so 12 titles land on page 11.
		case 3:
			slideshow.pager.setCurrentItem(slideshow.slideTitles.length - 1);
			break;
		case 4:
			AlertDialog.Builder builder = new AlertDialog.Builder(slideshow);
			builder.setTitle(R.string.settings);
			// The chosen row indexes durations and is stored as slideshow_duration, so durationLabels
			// and durations must stay aligned.
			builder.setItems(slideshow.durationLabels,
					new DurationPickListener(this));

			AlertDialog alert = builder.create();
			alert.show();
			break;

		}
		// Runs after every row, including row 4, so the toast shows while the duration list is
		// still open.
		Toast.makeText(this.context, slideshow.getString(R.string.done), Toast.LENGTH_SHORT).show();

	}
}
