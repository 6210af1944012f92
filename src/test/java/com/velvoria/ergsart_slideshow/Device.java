/*
 * Helpers for the Robolectric tests that start the app as a device would and wait for its
 * background work. They reset the app's static state, mount the shadow storage, drive the splash
 * to its launch and read the installed database directly.
 */
package com.velvoria.ergsart_slideshow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import app.database.DatabaseHelper;
import app.storage.StorageManager;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The device state the tests start the app on, and waits for what the app does by itself. */
public class Device {

    /** A new process: the app's static state of an earlier one is gone. */
    public static void newProcess() {
        // Clearing these statics makes the next start open the database and work out the root
        // folder again, as a fresh process would.
        DatabaseHelper.instance = null;
        DatabaseHelper.database = null;
        splash.rootDir = null;
    }

    public static void mountStorage() {
        // Without a mounted state, the splash shows its storage-not-available dialog and stops
        // there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the launcher activity and waits until its startup task is done. */
    public static splash startSplash() throws InterruptedException {
        splash activity = Robolectric.buildActivity(splash.class).setup().get();
        // The splash hides loadProgressBar when its startup task is done, so the wait lasts until
        // then.
        await(() -> splash.loadProgressBar.getVisibility() == View.GONE);
        return activity;
    }

    /** Starts the app as a device does and follows the splash's launch into the slideshow. */
    public static ActivityController<main_slideshow> startSlideshow() throws InterruptedException {
        mountStorage();
        startSplash();
        // The launch is posted 800 ms after startup, so the looper clock is moved past that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Takes the Intent recorded by the shadow application and builds the slideshow from it, as
        // the system would.
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(main_slideshow.class, launch).setup();
    }

    /** Runs the main looper until the condition holds or about five seconds have passed. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. On timeout it returns quietly, and the
        // caller's assertions then fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs whatever background work has posted to the main looper in the meantime, such as
            // results and progress updates.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Presses a dialog's button and lets its handler run. */
    public static void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many artworks of the installed database match the where clause. */
    public static int count(String where) {
        // Opens the database file on its own, read-only, so counts do not go through the app's
        // shared helper.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(StorageManager.databaseFile.toString(), null,
                SQLiteDatabase.OPEN_READONLY);
        // where is pasted into the SQL as given; callers pass literal clauses such as
        // "bookmarked=1".
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM artworks WHERE " + where, null);
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        db.close();
        return n;
    }

    public static File appDir() {
        // The app folder the splash sets up by default, under the external files dir.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "velvoria/ergsart");
    }
}
