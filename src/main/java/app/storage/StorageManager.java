/*
 * Keeps the app's folder layout in static File fields and offers helpers for storage state,
 * network state and small files. createStorageDirs resolves the root through getRootFolderPath,
 * derives every subfolder and the database file from it, creates them when external storage is
 * writable and adds .nomedia files. Those fields stay null until it runs, which is why
 * DatabaseHelper calls it first. isDatabaseOutdated combines that layout with a stored flag and
 * the version read through DatabaseHelper to decide whether the database must be installed again.
 * logError and logMessage have empty bodies, so calls to them have no effect.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.database.DatabaseHelper;

import com.velvoria.ergsart_slideshow.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;

/**
 * Manages various aspects of your storage.
 */
public class StorageManager {

    /**
     * All of these paths are reassigned on every createStorageDirs call, so a changed root
     * preference takes effect the next time it runs.
     */
    public static File externalFilesDir = null;
    public static File rootDir = null;
    public static File appDir = null;
    public static File artistsDir = null;
    public static File databasesDir = null;
    public static File drawingsDir = null;
    public static File collectionDir = null;
    public static File processingDir = null;
    public static File hdpiDir = null;
    public static File mdpiDir= null;
    public static File ldpiDir= null;
    public static File databaseFile = null;


    /**
     * Reports true when the database file is missing, the reconfig flag is set, DatabaseHelper
     * throws, or the stored version is not 9; an installed file reporting 9 gives false.
     */
    public static boolean isDatabaseOutdated() {
        createStorageDirs();
        if (databaseFile == null || !databaseFile.exists()) {
            return true;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.instance);
        final boolean reconfig = prefs.getBoolean("reconfig", false); // "key", defaultValue
        if (reconfig) {
            // The flag is cleared before returning so only one call reports the requested
            // reconfiguration.
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("reconfig", false); // value to store
            editor.commit();
            return true;
        }
        int version = -1;
        try {
            final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(MainApplication.instance);
            if (!databaseHelper.isDatabaseOpen()) {
                // Opening here keeps getVersion from returning -1 merely because nothing has
                // opened the file yet.
                databaseHelper.openDatabase();
            }
            version = databaseHelper.getVersion();
        } catch (Exception e) {
            return true;
        }
        // Only a version of exactly 9 counts as current; -1 from a closed handle or an empty infos
        // table reports outdated.
        if (version != -1 && version == 9) {

        } else {
            return true;
        }
        return false;
    }


    /**
     * Returns the root folder absolute path
     *
     * @return the absolute path
     */
    public static String getRootFolderPath() {
        // Recomputes rootDir on every call. A blank preference selects "velvoria" under the app's
        // external files dir.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.instance);
        // Trimming makes a value made only of spaces count as empty and select the default folder.
        final String rootPath = prefs.getString("locateRootFolder", "").trim();
        if (TextUtils.isEmpty(rootPath)) {
            externalFilesDir = MainApplication.instance.getExternalFilesDir(null);
            rootDir = new File(externalFilesDir, "velvoria");
        } else {
            rootDir = new File(rootPath);
        }
        return rootDir.getAbsolutePath();
    }

    public static boolean createStorageDirs() {

        final HashMap<String, Boolean> state = getStorageState();
        // Unboxing is safe here because getStorageState always puts both keys.
        final boolean isExternalStorageWriteable = state.get("writeable");
        // sets rootDir
        getRootFolderPath();
        boolean success = true;
        appDir = new File(rootDir, "ergsart");
        processingDir = new File(appDir, "processing");
        collectionDir = new File(appDir, "collection");
        hdpiDir = new File(appDir, "hdpi");
        mdpiDir = new File(appDir, "mdpi");
        drawingsDir = new File(appDir, "drawings");
        artistsDir = new File(appDir, "artists");
        ldpiDir = new File(appDir, "ldpi");
        databasesDir = new File(appDir, "databases");
        databaseFile = new File(databasesDir, "ergsart");

        // When storage is not writable the paths are still assigned, but nothing is created and
        // false is returned.
        if (isExternalStorageWriteable) {
            try {
                if (!rootDir.exists()) {
                    // Clearing the preference first makes getRootFolderPath return the default
                    // folder, which is then stored and created with its subfolders. success stays
                    // false even if that retry works.
                    if (!rootDir.mkdirs()) {
                        // Fall back to the default root folder and try again
                        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainApplication.instance).edit();
                        editor.putString("locateRootFolder", "");
                        editor.commit();
                        editor.putString("locateRootFolder", getRootFolderPath());
                        editor.commit();
                        success = false;
                        rootDir.mkdirs();
                        if (rootDir.exists()) {
                            // The recursive call recomputes every path from the default root and
                            // creates the folders; its result is ignored and this call then
                            // repeats the same existence checks.
                            createStorageDirs();
                        }
                    }
                }
                if (!appDir.exists()) {
                    // mkdirs also creates missing parents; its return value is ignored, so a
                    // folder that fails to appear does not change success.
                    appDir.mkdirs();
                }
                if (!processingDir.exists()) {
                    processingDir.mkdirs();
                }
                if (!collectionDir.exists()) {
                    collectionDir.mkdirs();
                }
                if (!hdpiDir.exists()) {
                    hdpiDir.mkdirs();
                }
                if (!mdpiDir.exists()) {
                    mdpiDir.mkdirs();
                }
                if (!artistsDir.exists()) {
                    artistsDir.mkdirs();
                }
                if (!drawingsDir.exists()) {
                    drawingsDir.mkdirs();
                }
                if (!ldpiDir.exists()) {
                    ldpiDir.mkdirs();
                }
                if (!databasesDir.exists()) {
                    databasesDir.mkdirs();
                }
                // The result is ignored, so a failed .nomedia file does not make this method
                // return false.
                createNoMediaFiles();
            } catch (Exception e) {
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }




    /**
     * Reports true only when an active network exists and is connected; a missing
     * ConnectivityManager counts as offline.
     */
    public static boolean isNetworkConnected() {
        final ConnectivityManager cm = (ConnectivityManager) MainApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        final NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return true;
    }

    public static void logError() {
    }

    public static void logMessage(final String message) {
    }

    /**
     * Overwrites the file with content in the platform default charset and returns false on any
     * exception; the finally block closes the stream again in case the writer was never closed.
     */
    public static boolean writeTextFile(final String fileName, final String content) {
        boolean success = false;
        FileOutputStream fos = null;
        try {
            final File fw = new File(fileName);
            fos = new FileOutputStream(fw, false);
            final OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(content);
            osw.flush();
            osw.close();
            success = true;
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
        return success;
    }

    /**
     * A mounted volume gives both true, a read-only mount gives readable only, and every other
     * state gives both false; both keys are always present.
     */
    public static HashMap<String, Boolean> getStorageState() {
        boolean is_readable = true;
        boolean is_writable;
        final String external_state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(external_state)) {
            is_writable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(external_state)) {
            is_writable = false;
        } else {
            is_readable = false;
            is_writable = false;
        }
        final HashMap<String, Boolean> state = new HashMap<String, Boolean>();
        state.put("readable", is_readable);
        state.put("writeable", is_writable);
        return state;
    }

    public static boolean createNoMediaFiles() {
        boolean success = true;
        // Blank .nomedia files keep the ldpi and app folders out of the Android Media Scanner
        final File fNoMediaLdpi = new File(ldpiDir, "/.nomedia");
        final File fNoMediaApp = new File(appDir, "/.nomedia");
        if (!fNoMediaLdpi.exists()) {
            try {
                // createNewFile leaves a zero-length file and writeTextFile then writes empty
                // text; only an exception from createNewFile sets success to false, since
                // writeTextFile's result is ignored.
                fNoMediaLdpi.createNewFile();
                writeTextFile(fNoMediaLdpi.toString(), "");
            } catch (Exception e) {
                success = false;
            }
        }
        if (!fNoMediaApp.exists()) {
            try {
                fNoMediaApp.createNewFile();
                writeTextFile(fNoMediaApp.toString(), "");
            } catch (Exception e) {
                success = false;
            }
        }
        return success;
    }
}
