/*
 * Opens the system details page for this app so the user can grant the storage permission there.
 * The request code lets the splash check the permission again when the user comes back.
 */
package app.core.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.velvoria.ergsart_slideshow.splash;

/**
 * Opens the system settings page of this app, for result 11, so that the permission is checked
 * again on return.
 */
public class SettingsClickListener implements DialogInterface.OnClickListener {
	public final splash activity;

	public SettingsClickListener(splash activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		// The "package" URI built from the app's own package name makes the settings page open for
		// this app and not a list of all apps.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null));
		// The dialog is left open here; the splash's onActivityResult for request code 11 decides
		// what happens after the user returns.
		activity.startActivityForResult(intent, 11);
	}
}
