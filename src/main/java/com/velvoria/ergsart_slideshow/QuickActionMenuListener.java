/*
 * Dispatches the quick action menu: each tap is logged twice, then the position decides whether to
 * act at once (bookmark, most viewed, bookmarked artworks, preferences screen, fullscreen toggle)
 * or to build a dialog. The artist dialog shares the static artistChecked array of main_slideshow
 * with ApplyArtistFilterListener and restores it from the list_checked preference. The settings
 * and slide dialogs hand their choices to SlideshowSettingsListener and SlideSelectListener.
 */
package com.velvoria.ergsart_slideshow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.widget.Toast;

import net.londatiga.android.QuickAction;

import java.util.Arrays;

/**
 * Handle user actions in the menu
 *
 */

public class QuickActionMenuListener implements QuickAction.OnActionItemClickListener {
	public final main_slideshow slideshow;
	public final QuickAction actions;
	/**
	 * Looked up by menu position for the event name, so it needs an entry for every position the
	 * menu can report.
	 */
	public final String[] labels;

	public QuickActionMenuListener(main_slideshow slideshow, QuickAction actions,
			String[] labels) {
		this.slideshow = slideshow;
		this.actions = actions;
		this.labels = labels;
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(slideshow);
		main_slideshow.logEvent(slideshow, "click", "options", "quick_action_settings", 1L);
		slideshow.logEvent("click", "options", "quick_action_settings_" + labels[pos]);
		AlertDialog alert;

		// Only cases 0, 3 and 4 break out to the shared alert.show() at the end; every other path
		// returns, so alert is assigned whenever it is shown.
		switch (pos) {
		case 0: // select artist
			// Until artistsLoaded is set, only a toast appears.
			if (main_slideshow.artistsLoaded) {
				// Cleared first so that checks left from an earlier dialog do not survive. An
				// entry is then checked when its value occurs anywhere in the stored '#'-joined
				// string, e.g. a stored "A#B#" checks the entries whose values are A and B.
				Arrays.fill(main_slideshow.artistChecked, false);
				String checkedArtists = main_slideshow.preferences.getString("list_checked", "");
				if (!checkedArtists.equals("")) {
					for (int i = 0, j = main_slideshow.artistChecked.length; i < j; i++) {
						if (checkedArtists.contains(main_slideshow.artistValues[i])) {
							main_slideshow.artistChecked[i] = true;
						}
					}
				}

				// The checkbox handler writes straight into artistChecked, which ApplyArtistFilterListener
				// later reads. Back cancels without restoring the earlier checks.
				alert = new AlertDialog.Builder(slideshow)
						.setMultiChoiceItems(main_slideshow.artistLabels, main_slideshow.artistChecked,
								new DialogInterface.OnMultiChoiceClickListener() {
									public void onClick(DialogInterface dialog,
											int item, boolean state) {
										main_slideshow.artistChecked[item] = state;
									}
								})
						.setPositiveButton(R.string.see,
								new ApplyArtistFilterListener(this))
						.setNegativeButton(R.string.back,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								})
						.setNeutralButton(R.string.clear,
								new ClearArtistsListener(this)).create();
			} else {
				Toast.makeText(slideshow, slideshow.getString(R.string.artist_list_not_ready), Toast.LENGTH_SHORT)
						.show();
				return;
			}

			break;

		case 1:
			slideshow.bookmarkSlide();
			return;

		case 2:
			slideshow.showMostViewed();
			return;

		case 3: // settings
			builder.setTitle(R.string.settings);
			// The order of these five rows is the order of the cases in SlideshowSettingsListener.
			String[] choiceList = new String[] {
					slideshow.getString(R.string.stop_slideshow),
					slideshow.getString(R.string.start_resume_slideshow),
					slideshow.getString(R.string.go_to_beginning),
					slideshow.getString(R.string.go_to_end),
					slideshow.getString(R.string.duration) };
			builder.setItems(choiceList, new SlideshowSettingsListener(this,
					this.slideshow));

			alert = builder.create();
			break;

		case 4: // go to slide
			builder.setTitle(R.string.artworks_slides);
			// Rows are numbered from 1 while SlideSelectListener receives 0-based indexes. slideLabels needs
			// at least slideTitles.length entries.
			String[] slidesList = new String[slideshow.slideTitles.length];
			for (int i = 0; i < slidesList.length; i++) {
				slidesList[i] = String.valueOf(i + 1) + " : "
						+ slideshow.slideLabels[i];
			}
			builder.setItems(slidesList, new SlideSelectListener(this));

			alert = builder.create();
			break;

		case 5:

			slideshow.showArtworks(main_slideshow.bookmarkedWhere);
			return;

		case 6: // settings
			// Request code 0 identifies the result returned to the slideshow activity.
			Intent settings = new Intent(slideshow, preferences.class);
			slideshow.startActivityForResult(settings, 0);
			return;

		case 7: // fullscreen switch
			// When fullscreenDisplayOk has never been written, the current state falls back to
			// mainFullscreen, which is itself true by default. With neither key stored, current is
			// true, so the tap stores false and leaves fullscreen.
			boolean main = main_slideshow.preferences.getBoolean("mainFullscreen", true);
			boolean current = main_slideshow.preferences.getBoolean("fullscreenDisplayOk", main);
			SharedPreferences.Editor prefsEdit = main_slideshow.preferences.edit();

			prefsEdit.putBoolean("fullscreenDisplayOk", !current);
			prefsEdit.commit();
			// Each mode sets one flag and clears the other, so the window never carries both.
			if (!current) {
				slideshow.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				slideshow.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			} else {

				slideshow.getWindow()
						.addFlags(
								WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				slideshow.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

			}

			return;

		default:
			return;
		}

		alert.show();
	}
}
