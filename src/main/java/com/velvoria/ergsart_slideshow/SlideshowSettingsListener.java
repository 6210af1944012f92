/*
 * Acts on the five-row settings dialog built by QuickActionMenuListener, reaching the slideshow
 * through that menu: rows 0 to 4 stop, start or resume, go to the first or last slide, or open a
 * duration list whose pick goes to DurationChoiceListener.
 */
package com.velvoria.ergsart_slideshow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Handle user actions in the settings menu
 *
 */

public class SlideshowSettingsListener implements DialogInterface.OnClickListener {
	public final Context context;
	public final QuickActionMenuListener menu;

	public SlideshowSettingsListener(QuickActionMenuListener quickMenuListener,
			Context context) {
		this.menu = quickMenuListener;
		this.context = context;
	}

	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			main_slideshow.stopSlideshow(menu.slideshow);
			break;

		case 1:
			main_slideshow.startSlideshow(menu.slideshow);
			break;

		case 2:
			menu.slideshow.pager.setCurrentItem(0);
			break;
		case 3:
			// With 8 slide titles this selects page 7, the last one.
			menu.slideshow.pager.setCurrentItem(menu.slideshow.slideTitles.length - 1);
			break;
		case 4:
			AlertDialog.Builder builder = new AlertDialog.Builder(menu.slideshow);
			builder.setTitle(R.string.settings);
			// The chosen row indexes durations and is stored as slideshow_duration, so durationLabels
			// and durations must stay aligned.
			builder.setItems(menu.slideshow.durationLabels,
					new DurationChoiceListener(this));

			AlertDialog alert = builder.create();
			alert.show();
			break;

		}
		// Shown for every row, even when only the duration list has been opened and nothing has
		// changed yet.
		Toast.makeText(this.context, menu.slideshow.getString(R.string.done), Toast.LENGTH_SHORT).show();

	}
}
