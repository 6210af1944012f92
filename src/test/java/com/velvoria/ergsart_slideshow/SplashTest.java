/*
 * Robolectric tests of the splash's startup: the storage and permission checks, installing the
 * bundled database from its zip, restoring bookmarks, the key check and the timed launch into the
 * slideshow. Each test clears static state, then mounts storage or not and starts the splash,
 * waiting until its progress bar is gone. Results are read back from files under the app folder,
 * from the installed database through Device.count, and from preferences and toasts.
 */
package com.velvoria.ergsart_slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.storage.StorageManager;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        Device.newProcess();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    File databases() {
        return new File(Device.appDir(), "databases");
    }

    /**
     * One title per line, the same format that bookmarkSlide appends.
     */
    void writeBookmarks(String... titles) throws Exception {
        Device.appDir().mkdirs();
        FileWriter out = new FileWriter(new File(Device.appDir(), "bookmarks.txt"));
        out.write(String.join("\n", titles) + "\n");
        out.close();
    }

    @Test
    public void storageNotWriteableShowsDialogWhoseOkClosesTheSplash() {
        // Storage is left unmounted here, so the splash shows its storage dialog, and the positive
        // button finishes the activity.
        splash activity = Robolectric.buildActivity(splash.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("The storage is not available."));
        Device.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartInstallsTheDatabaseAndASecondCopiesNothing() throws Exception {
        Device.mountStorage();
        Device.startSplash();
        // A first start unzips ergsart and README.txt, removes the zip, shows the toast and sets
        // dbInstalled; the database then holds 12 rows.
        assertTrue(new File(databases(), "ergsart").exists());
        assertTrue(new File(databases(), "README.txt").exists());
        assertFalse(new File(databases(), "ergsart.zip").exists());
        assertEquals("Database installed", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("dbInstalled", false));
        assertEquals(12, Device.count("1"));

        // With dbInstalled set, a later start copies nothing, so the deleted README stays gone.
        new File(databases(), "README.txt").delete();
        Device.startSplash();
        assertFalse(new File(databases(), "README.txt").exists());

        // reconfig forces one more install, which brings README back; the start after that copies
        // nothing again.
        prefs.edit().putBoolean("reconfig", true).commit();
        Device.startSplash();
        assertTrue(new File(databases(), "README.txt").exists());
        new File(databases(), "README.txt").delete();
        Device.startSplash();
        assertFalse(new File(databases(), "README.txt").exists());
    }

    @Test
    public void databaseThatCantBeUnzippedIsNotReportedInstalled() throws Exception {
        // A directory sitting at the database file's path makes unzipping fail; the error toast
        // shows, and "Database installed" never does.
        new File(databases(), "ergsart").mkdirs();
        Device.mountStorage();
        Device.startSplash();
        assertFalse(ShadowToast.showedToast("Database installed"));
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rootFolderThatCantBeMadeFallsBackToTheDefault() throws Exception {
        // A plain file where the root folder's parent should be means the folder cannot be made.
        // The splash stores the default root, the parent of the app folder, and installs there.
        File notAFolder = new File(app.getExternalFilesDir(null), "file");
        notAFolder.createNewFile();
        prefs.edit().putString("locateRootFolder", new File(notAFolder, "velvoria").toString()).commit();
        Device.mountStorage();
        Device.startSplash();
        assertEquals(Device.appDir().getParent(), prefs.getString("locateRootFolder", ""));
        assertTrue(new File(databases(), "ergsart").exists());
    }

    @Test
    public void reinstallRestoresEachBookmarkAndShowsProgress() throws Exception {
        // A fresh install restores all seven bookmarks and leaves the progress bar at 100.
        writeBookmarks("The_Starry_Night", "Sunflowers", "The_Bedroom", "Water_Lilies",
                "The_Magpie", "The_Milkmaid", "View_of_Delft");
        Device.mountStorage();
        Device.startSplash();
        assertEquals(7, Device.count("bookmarked=1"));
        assertEquals(100, splash.loadProgressBar.getProgress());
    }

    @Test
    public void reinitRestoresBookmarksOnceWithoutReinstall() throws Exception {
        Device.mountStorage();
        Device.startSplash();
        // After a normal install, new bookmarks plus reinit restore just those two without
        // reinstalling, and reinit is reset to false.
        writeBookmarks("Sunflowers", "The_Magpie");
        Device.newProcess();
        prefs.edit().putBoolean("reinit", true).commit();
        Device.startSplash();
        assertEquals(2, Device.count("bookmarked=1"));
        assertFalse(prefs.getBoolean("reinit", true));
    }

    @Test
    public void keyCheckStaysFalseWithoutTheKeySignedLikeTheApp() throws Exception {
        // An installed key package whose signature differs from the app's leaves the ergsart_key
        // flag false, even though it was set to true beforehand.
        PackageInfo key = new PackageInfo();
        key.packageName = "com.velvoria.ergsart_key";
        key.signatures = new Signature[] { new Signature("0123abcd") };
        shadowOf(app.getPackageManager()).installPackage(key);
        prefs.edit().putBoolean("ergsart_key", true).commit();
        Device.mountStorage();
        Device.startSplash();
        assertFalse(prefs.getBoolean("ergsart_key", true));
    }

    @Test
    public void slideshowStarts800msAfterStartupInANewTask() throws Exception {
        Device.mountStorage();
        Device.startSplash();
        // Nothing has started at 799 ms, and one more millisecond brings the launch, so the delay
        // is exactly 800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(799));
        assertNull(shadowOf(app).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(main_slideshow.class.getName(), launch.getComponent().getClassName());
        // Masking keeps only the two flags, so any other flags on the intent are ignored.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, launch.getFlags() & flags);
    }

    @Test
    public void permissionIsRequestedOrExplainedOnReturnFromSettings() throws Exception {
        Device.mountStorage();
        // With the permission denied and a rationale due, returning from settings (code 11) shows
        // the rationale. Its positive button opens the app details page for code 11 and keeps the
        // splash; its negative button finishes it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash activity = Device.startSplash();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onActivityResult(11, 0, null);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        Device.click(rationale.getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertFalse(activity.isFinishing());
        Device.click(rationale.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        // With no rationale due, the return from settings requests the permission again with
        // request code 1.
        activity.onActivityResult(11, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    }

    @Test
    public void permissionGrantLoadsAndDenialClosesTheSplash() throws Exception {
        Device.mountStorage();
        String[] permission = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // get() without setup skips onCreate, so only the permission result drives the activity: a
        // grant installs the database, while a denial or an empty result finishes it.
        splash granted = Robolectric.buildActivity(splash.class).get();
        granted.onRequestPermissionsResult(1, permission, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(StorageManager.databaseFile.exists());

        splash denied = Robolectric.buildActivity(splash.class).get();
        denied.onRequestPermissionsResult(1, permission, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(denied.isFinishing());
        splash empty = Robolectric.buildActivity(splash.class).get();
        empty.onRequestPermissionsResult(1, permission, new int[0]);
        assertTrue(empty.isFinishing());
    }

    @Test
    public void progressDialogsOpenAndTheirCancelDismisses() throws Exception {
        Device.mountStorage();
        splash activity = Device.startSplash();
        // Dialog ids 2, 3 and 4 must all open; ids 2 and 4 also have a negative button that
        // dismisses them, while 3 is only checked for showing.
        for (int id : new int[] { 2, 3, 4 }) {
            activity.showDialog(id);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            if (id != 3) {
                Device.click(((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                assertFalse(dialog.isShowing());
            }
        }
    }
}
