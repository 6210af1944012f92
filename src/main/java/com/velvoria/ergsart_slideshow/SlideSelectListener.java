/*
 * Moves the slideshow pager to the slide picked in the go-to-slide list, ignoring indexes at or
 * beyond the number of slide titles.
 */
package com.velvoria.ergsart_slideshow;

import android.content.DialogInterface;

/**
 * Display the clicked slideshow artwork
 *
 */

public class SlideSelectListener implements DialogInterface.OnClickListener {
	public final QuickActionMenuListener menu;

	public SlideSelectListener(QuickActionMenuListener quickMenuListener) {
		this.menu = quickMenuListener;
		
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which < menu.slideshow.slideTitles.length) {
			menu.slideshow.pager.setCurrentItem(which);
		}
	}
}
