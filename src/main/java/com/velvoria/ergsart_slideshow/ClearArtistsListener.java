/*
 * Resets the stored artist selection when the clear button of the artist dialog is pressed.
 */
package com.velvoria.ergsart_slideshow;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Clear the selected artists list
 *
 */

public class ClearArtistsListener implements DialogInterface.OnClickListener {
	public final QuickActionMenuListener menu;

	public ClearArtistsListener(QuickActionMenuListener quickMenuListener) {
		this.menu = quickMenuListener;
	}

	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor prefsEdit = main_slideshow.preferences.edit();
	 	prefsEdit.putString("list_checked", "");
	 	// The toast appears only if the commit succeeds. An empty list_checked makes the next
	 	// artist dialog open with nothing checked, and the artworks shown now are not refiltered.
	 	boolean prefsWritten = prefsEdit.commit();
	    if (prefsWritten){
	    	
	    	Toast.makeText(menu.slideshow, menu.slideshow.getString(R.string.done), Toast.LENGTH_SHORT).show();
	    }
		
	}
 

}
