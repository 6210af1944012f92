package com.velvoria.ergsart_slideshow;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Update the UI with filtered artworks according to selected artists
 *
 */

public class ApplyArtistFilterListener implements
		DialogInterface.OnClickListener {
	public final QuickActionMenuListener menu;

	public ApplyArtistFilterListener(QuickActionMenuListener quickMenuListener) {
		this.menu = quickMenuListener;

	}

	public void onClick(DialogInterface dialog, int which) {
		// update search query with checked artists
		String query = "";
		String checkedArtists = "";
		ArrayList<String> artists = new ArrayList<String>();

		// If the first entry is checked, the query stays empty and no artist filter applies.
		// Otherwise the checked entries from index 1 are joined with OR, e.g. "artist_var=? OR
		// artist_var=?", with the names as its arguments.
		if (!main_slideshow.artistChecked[0]) { 
			boolean prem = false;
			for (int i = 1, j = main_slideshow.artistChecked.length; i < j; i++) {
				if (main_slideshow.artistChecked[i]) {
					if (!prem) {
						query += "artist_var=?";
						prem = true;
					} else {
						query += " OR " + "artist_var" + "=?";
					}
					artists.add(main_slideshow.artistValues[i]);
				}
			}

		}

		// Saves every checked name, including the first entry, each followed by "#", for example
		// "X#Y#".
		for (int i = 0, j = main_slideshow.artistChecked.length; i < j; i++) {
			if (main_slideshow.artistChecked[i]) {
				checkedArtists += main_slideshow.artistValues[i] + "#";
			}
		}
		SharedPreferences.Editor prefsEdit = main_slideshow.preferences.edit();
		prefsEdit.putString("list_checked", checkedArtists);
		prefsEdit.commit();
	 	
		// Runs even with nothing checked, passing an empty query.
		menu.slideshow.showArtworks(query, artists.toArray(new String[0]));
	}

}
