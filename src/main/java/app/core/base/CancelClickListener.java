/*
 * Closes the splash when the dialog's cancel button is pressed. The dialog is cancelled first and
 * the activity is finished next, so the app stops without the permission it needs.
 */
package app.core.base;

import android.content.DialogInterface;

import com.velvoria.ergsart_slideshow.splash;

/**
 * Cancel of the storage permission rationale: without the permission the app can't go on, so the
 * splash closes.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {
	public final splash activity;

	public CancelClickListener(splash activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		activity.finish();
	}
}
