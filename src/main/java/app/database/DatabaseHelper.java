/*
 * Installs and serves one SQLite database file kept in the storage manager's databases folder
 * instead of the helper's default location. copyDatabaseFromAssets copies a zipped database and a
 * README out of the assets, unpacks the archive there and removes the zip. openDatabase opens the
 * unpacked file into the static database field, and updateArtwork and getVersion act on that field
 * only while isDatabaseOpen reports it open. The constructor runs StorageManager.createStorageDirs
 * first so databasePath can be built from databasesDir. getInstance lazily builds one shared
 * helper, and close shuts both the static handle and anything the base helper opened.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import app.storage.StorageManager;

import com.velvoria.ergsart_slideshow.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Artwork Database */
public class DatabaseHelper extends SQLiteOpenHelper {
    /** Tag for Logging */
    public static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Path of the databases folder, ending with a file separator.
     */
    public String databasePath = "";
    /**
     * SQLiteDatabase
     */
    public static SQLiteDatabase database;

    /**
     * Used to reach the assets and to show Toast messages; the instance kept by getInstance holds
     * the context of its first caller.
     */
    public final Context context;

    /**
     * The version 9 given to the base helper only applies to databases the base helper opens
     * itself; the installed file's own version is read separately by getVersion.
     */
    public DatabaseHelper(Context context) {
        super(context, // context
                "ergsart", // database name
                null, // default cursor factory
                9); // database version

        this.context = context; // context
        // databasesDir is null until createStorageDirs assigns it, so this call must come before
        // databasePath is built from it.
        StorageManager.createStorageDirs();
        this.databasePath = StorageManager.databasesDir.toString() + File.separator;
    }

    public static DatabaseHelper instance = null;
    /**
     * Synchronized so two first calls cannot each build a helper; the context passed on any later
     * call is ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }

        return instance;
    }

    /**
     * Left empty because the tables arrive with the installed file, not through the base helper.
     */
    @Override
    public void onCreate(final SQLiteDatabase database) {
    }

    /**
     * Copies the zipped database and the README from the databases folder of the assets into the databases folder,
     * then unzips the database there and deletes the zip file.
     *
     * @return true if the copy was successful or false otherwise
     */
    public boolean copyDatabaseFromAssets() {
        // Set to true only at the very end, after both copies, the unzip and the zip deletion have
        // run without an exception.
        boolean result = false;
        OutputStream dbOut = null;
        OutputStream rOut = null;
        try {
            // Open the output files
            final String dbF = databasePath + "ergsart.zip";
            String readmeF = databasePath + "README.txt";

            // Opening these streams creates or truncates the zip and README already in the
            // databases folder.
            dbOut = new FileOutputStream(dbF);
            rOut = new FileOutputStream(readmeF);

            // Transfer bytes from the input file to the output file
            final byte[] buffer = new byte[1024];
            final AssetManager assetManager = context.getAssets();
            String dbInF = "databases/ergsart.zip";
            InputStream dbIn = assetManager.open(dbInF);
            String readmeInF = "databases/README.txt";
            InputStream readmeIn = assetManager.open(readmeInF);

            int length;
            // Each loop copies 1024 bytes at a time and stops at end of stream, when read returns
            // -1.
            while ((length = readmeIn.read(buffer)) > 0) {
                rOut.write(buffer, 0, length);
            }
            while ((length = dbIn.read(buffer)) > 0) {
                dbOut.write(buffer, 0, length);
            }

            // Close the streams
            dbOut.flush();
            dbIn.close();
            rOut.flush();
            readmeIn.close();
            dbOut.close();
            rOut.close();
            // Points at the same zip file written through dbF, which is now complete and closed.
            File f = new File(StorageManager.databasesDir, "/ergsart.zip");

            String zipFile = f.toString();
            String unzipLocation = StorageManager.databasesDir.toString();
            FileInputStream fin = null;
            ZipInputStream zin = null;
            BufferedOutputStream bufferOut = null;
            try {
                fin = new FileInputStream(zipFile);
                zin = new ZipInputStream(new BufferedInputStream(fin));

                fin.available();
                ZipEntry ze = null;
                // Each entry is written into the databases folder under its entry name, replacing
                // any existing file of that name; openDatabase later expects the unpacked database
                // at databasePath plus the database name.
                while ((ze = zin.getNextEntry()) != null) {
                    String currentZipEntry = ze.getName();
                    File fileToMake = new File(unzipLocation + "/" + currentZipEntry);
                    byte[] entryBuffer = new byte[4096];
                    FileOutputStream tempOut = new FileOutputStream(fileToMake);
                    bufferOut = new BufferedOutputStream(tempOut, entryBuffer.length);
                    int count = 0;
                    // read returns -1 at the end of the current entry only; getNextEntry then
                    // moves on to the next one.
                    while ((count = zin.read(entryBuffer, 0, entryBuffer.length)) != -1) {
                        bufferOut.write(entryBuffer, 0, count);
                    }
                    bufferOut.flush();
                    bufferOut.close();
                }
                zin.close();
            } finally {
                // Reached on both success and failure, so streams left open when an exception
                // interrupts the unzip are closed here.
                if (bufferOut != null) {
                    bufferOut.close();
                }
                if (zin != null) {
                    zin.close();
                }
            }
            // Reached only when the unzip finished; an exception before this point leaves the zip
            // on disk.
            if (f.exists()) {
                f.delete();
            }
            Toast.makeText(this.context, this.context.getString(R.string.database_installed), Toast.LENGTH_SHORT).show();
            result = true;
        } catch (Exception e) {
            StorageManager.logError();
            try {
                if (dbOut != null) {
                    dbOut.close();
                }
                if (rOut != null) {
                    rOut.close();
                }
            } catch (IOException e1) {
            }
            Toast.makeText(this.context, this.context.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * Updates the artworks matching the where clause.
     *
     * @return true if at least one row was updated
     */
    public boolean updateArtwork(String whereClause, ContentValues values) {
        // Needs openDatabase to have run first; without an open handle nothing is touched and
        // false is returned.
        if (!this.isDatabaseOpen()) {
            return false;
        }
        // whereClause must be a complete SQL condition because no selection arguments are bound; a
        // null clause updates every row of the table.
        return database.update("artworks", values, whereClause, null) > 0;
    }

    /**
     * Reads the version column of the first row of the infos table; -1 means the handle is closed,
     * the query threw or the table has no rows, and a row holding 9 yields 9.
     */
    public int getVersion() {
        if (!this.isDatabaseOpen()) {
            return -1;
        }
        Cursor cursor = null;
        int version = -1;
        try {

            cursor = database.query(true, "infos",
                    new String[]{"version"}, // columns
                    null, // selection clause
                    null, // selection argument
                    null, // groupBy
                    null, // having
                    null, // orderBy
                    null); // limit
        } catch (Exception e) {
            StorageManager.logMessage("Query error 19875:" + e.toString());
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                version = cursor.getInt(cursor.getColumnIndex("version"));
            }
            cursor.close();
        } else {
            StorageManager.logError();
        }
        return version;
    }

    /**
     * Reports false both before openDatabase has assigned the handle and after close has shut it.
     */
    public boolean isDatabaseOpen() {
        if (database == null) {
            return false;
        }
        return database.isOpen();
    }

    /**
     * SQLiteOpenHelper only calls this for the database it opens itself. The file opened by
     * openDatabase bypasses the helper, so this never runs for it. The dropped tables are not
     * recreated, and errors are ignored.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        StorageManager.logError();
        try {
            database.execSQL("DROP TABLE IF EXISTS main");
            database.execSQL("DROP TABLE IF EXISTS ressources");
        } catch (Exception e) {
        }
    }

    /**
     * The flags do not include CREATE_IF_NECESSARY, so a missing file throws instead of creating
     * an empty database; in that case the static handle keeps its earlier value. Other SQLite
     * exceptions are not caught here.
     */
    public synchronized void openDatabase() {
        final String databasePathName = databasePath + "ergsart";
        try {
            database = SQLiteDatabase.openDatabase(databasePathName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteCantOpenDatabaseException e) {
            StorageManager.logMessage("SQLiteCantOpenDatabaseException error 765:" + e.toString());
        }
    }

    /**
     * Close the database.
     */
    @Override
    public synchronized void close() {
        // The static field is not cleared, so after this isDatabaseOpen reports false through
        // isOpen.
        if (database != null) {
            database.close();
        }
        super.close();
    }

}
