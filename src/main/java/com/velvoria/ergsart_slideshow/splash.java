/*
 * Startup activity that checks external storage and permissions, optionally installs the bundled
 * database, and then runs a background task before handing off to a delayed launch. onStart calls
 * checkWriteAccess, which calls startLoading when storage is writeable. startLoading may copy the
 * database and then runs StartupTask, which restores bookmarks, rebuilds the temp folders and
 * records in preferences whether the key package is installed with the same signature. The
 * directory paths, preferences, dialogs and progress bars are kept in static fields, so the task,
 * the permission callbacks and the static helpers all work on the same state.
 */
package com.velvoria.ergsart_slideshow;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.core.base.CancelClickListener;
import app.core.base.DelayedLaunchRunnable;
import app.core.base.SettingsClickListener;
import app.database.DatabaseHelper;
import app.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Startup activity for the slideshow.
 */
public class splash extends AppCompatActivity {

	//--------------
	// Static fields.
	
	public static SharedPreferences preferences;

	/**
	 * The temp directory fields are assigned only by prepareStorage and only while useTempFolders
	 * is true, so otherwise they stay null.
	 */
	public static File tempHdpiDir;
	public static File tempMdpiDir;
	public static File tempLdpiDir;
	public static File hdpiDir;
	public static File mdpiDir;
	public static File ldpiDir;
	public static File databasesDir;
	public static File externalFilesDir;
	public static File rootDir;
	public static File velvoriaDir;

	/**
	 * These dialogs are created in onCreateDialog and kept in static volatile fields so that code
	 * outside the dialog callbacks can reach the dialog that is currently open.
	 */
	public static volatile ProgressDialog configDialog;
	public static volatile ProgressDialog progressDialog;
	public static volatile ProgressDialog connectingDialog;

	public static DatabaseHelper dbHelper;
	/**
	 * Index 0 holds readable and index 1 holds writeable, both copied in by prepareStorage.
	 */
	public static boolean[] storageFlags = new boolean[] { false, false };
	public static boolean readable = false;
	public static boolean writeable = false;
	public static boolean useTempFolders = false;
	/**
	 * Appended to the density folder names, so "/hdpi" becomes "/hdpi_temp" for the temp copy.
	 */
	public static String tempSuffix = "_temp";

	/**
	 * Set from the stored flag in onCreate, so it is true only on the first launch after install.
	 */
	public static boolean firstRun = false;
	public static ProgressBar loadProgressBar;
	public static ProgressBar spinProgressBar;
	/**
	 * The delay in milliseconds between the end of StartupTask and running DelayedLaunchRunnable.
	 */
	public int splashDelayMs = 800;

	public static ProgressBar getSpinProgressBar() {
		return spinProgressBar;
	}

	/**
	 * The layout is inflated again here, so both progress-bar fields are read again; otherwise
	 * they would still point at views from the replaced layout, and StartupTask updates them
	 * through these static fields.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Reload the layout for the new configuration
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.splash);
		loadProgressBar = findViewById(R.id.progressbarLoad);
		spinProgressBar = findViewById(R.id.progressBarSpin);
	}

	/* Create the splash view. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTheme(R.style.theme_default);
		setContentView(R.layout.splash);
		getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow()
				.clearFlags(
						android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		loadProgressBar = findViewById(R.id.progressbarLoad);
		spinProgressBar = findViewById(R.id.progressBarSpin);
		// The flag defaults to true when it is absent and is written back as false straight away,
		// so only the first onCreate sees true.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Store a flag for first run use.
		firstRun = preferences.getBoolean("firstRunErgsart", true);
		if (firstRun) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("firstRunErgsart", false);
			editor.commit();
		}
	}

	/**
	 * Creates message dialogs for notifying user when time consuming processes
	 * are busy executing.
	 *
	 * @return result dialog
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Id 2 creates a horizontal progress dialog, 3 a spinner while connecting, and 4 a spinner
		// for config processing; any other id returns null.
		case 2:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.processing_config));
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// passThrough only returns its argument, so this button's real effect
							// is dialog.cancel().
							passThrough(true);
							dialog.cancel();
						}
					});
			dialog = progressDialog;
			break;
		case 3:
			connectingDialog = new ProgressDialog(this);
			connectingDialog.setTitle(getString(R.string.connecting_server));
			connectingDialog.setMessage(Html.fromHtml("<i><font color='#FE9A2E'>"
					+ getString(R.string.connecting_server) + "...</font></i>"));
			connectingDialog.setCancelable(true);
			connectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = connectingDialog;
			break;
		case 4:
			configDialog = new ProgressDialog(this);
			configDialog.setMessage(getString(R.string.processing_config));
			configDialog.setCancelable(true);
			configDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			configDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							passThrough(true);
							dialog.cancel();
						}
					});
			dialog = configDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Prepare dialogs before shown.
	 *
	 * @param id
	 *            id of dialog
	 * @param dialog
	 *            the dialog to prepare
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		// Request code 11 rechecks the write permission. If it is still missing, a rationale
		// dialog with Settings and Cancel is shown, or the permission is requested with code 1,
		// which onRequestPermissionsResult matches. If granted, loading starts.
		case 11:
			int hasPerm = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (hasPerm != PackageManager.PERMISSION_GRANTED) {
				if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.permission_explanation_write_external_storage));
					builder.setNegativeButton(R.string.cancel, new CancelClickListener(this));
					builder.setPositiveButton(R.string.settings,
							new SettingsClickListener(this));
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					ActivityCompat.requestPermissions(this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							1);
				}
			} else {
				startLoading(StorageManager.isDatabaseOutdated());
			}
			break;
		default:
			; // ignore
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only request code 1, the one sent from onActivityResult, is handled. A grant re-runs the
		// storage check, and a denial or an empty result closes the activity.
		if (requestCode != 1) {
			return;
		}
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			checkWriteAccess();
		} else {
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// This runs on every onStart, so each return to the activity checks storage again and,
		// when it is writeable, starts another StartupTask.
		checkWriteAccess();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Check if the storage is write accessible.
	 */
	public final void checkWriteAccess() {
		// When storage is not writeable, the only way out is the OK button, which finishes the
		// activity; otherwise startLoading runs with the database-outdated flag from
		// StorageManager.
		boolean isWrite = StorageManager.getStorageState().get("writeable");
		if (!isWrite) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(Html.fromHtml(getString(R.string.sd_unavailable)));
			final DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog,
						final int item) {
					finish();
				}
			};
			builder.setPositiveButton(R.string.ok, exitListener);
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			startLoading(StorageManager.isDatabaseOutdated());
		}
	}

	/**
	 * Sets up the storage directory paths and creates the directories when
	 * the media is writeable.
	 * 
	 * @return true if the directories could be prepared
	 */
	public final boolean prepareStorage() {

		// MEDIA_MOUNTED gives read and write, MEDIA_MOUNTED_READ_ONLY gives read only, and any
		// other state gives neither.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			readable = true;
			writeable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			readable = true;
			writeable = false;
		} else {
			// Something else is wrong. It may be one of many other
			// states, but all we need to know is we can neither read nor
			// write
			readable = false;
			writeable = false;
		}
		storageFlags[0] = readable;
		storageFlags[1] = writeable;
		externalFilesDir = MainApplication.instance
				.getExternalFilesDir(null);
		// A leading slash in the child name still resolves under the parent, giving
		// externalFilesDir/velvoria/ergsart.
		velvoriaDir = new File(externalFilesDir, "/velvoria");
		rootDir = new File(velvoriaDir, "/ergsart");

		// check if custom path is enabled.
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean customPathEnabled = preferences.getBoolean(
				"customPathEnabled", false);
		if (customPathEnabled) {
			// get custom path if defined
			String customPath = preferences.getString(
					"customPath", "");
			// The custom path replaces the root only when it is enabled and non-empty. The velvoria
			// directory is still created under the app's external files directory.
			if (!customPath.equals("")) {
				rootDir = new File(customPath);
			}
		}
		hdpiDir = new File(rootDir, "/hdpi");
		mdpiDir = new File(rootDir, "/mdpi");
		ldpiDir = new File(rootDir, "/ldpi");
		databasesDir = new File(rootDir, "/databases");
		File thumbsDir = new File(databasesDir, "/ergsart");
		// The .nomedia marker goes into the ldpi folder (and later the temp ldpi folder), not the
		// root folder.
		File rootNoMediaFile = new File(ldpiDir, "/.nomedia");

		if (useTempFolders) {
			tempHdpiDir = new File(rootDir, "/hdpi" + tempSuffix);
			tempMdpiDir = new File(rootDir, "/mdpi" + tempSuffix);
			tempLdpiDir = new File(rootDir, "/ldpi" + tempSuffix);
		}

		try {
			// Directories are created only when the media is writeable; read-only or missing media
			// returns false without touching the filesystem.
			if (writeable) {

				if (!velvoriaDir.exists()) {
					velvoriaDir.mkdirs();
				}
				if (!rootDir.exists()) {
					rootDir.mkdirs();
				}
				if (!hdpiDir.exists()) {
					hdpiDir.mkdirs();
				}
				if (!mdpiDir.exists()) {
					mdpiDir.mkdirs();
				}
				if (!ldpiDir.exists()) {
					ldpiDir.mkdirs();
				}
				if (!databasesDir.exists()) {
					databasesDir.mkdirs();
				}
				if (!rootNoMediaFile.exists()) {
					writeFile(rootNoMediaFile.toString(), "");
				}
				if (useTempFolders) {
					// Create the temp directories
					if (!tempHdpiDir.exists()) {
						tempHdpiDir.mkdirs();
					}
					if (!tempMdpiDir.exists()) {
						tempMdpiDir.mkdirs();
					}
					if (!tempLdpiDir.exists()) {
						tempLdpiDir.mkdirs();
					}
					// Write .nomedia file in temp folder as well
					rootNoMediaFile = new File(tempLdpiDir, "/.nomedia");
					if (!rootNoMediaFile.exists()) {
						writeFile(rootNoMediaFile.toString(),
								"");
					}
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			Log.i("ergsart_slideshow_start",
					"########## error in creating storage dir");
			return false;
		}

		return true;
	}

	/**
	 * Background task that restores bookmarks, cleans up the temporary folders
	 * and checks the key package, then schedules the next step.
	 */
	public class StartupTask extends AsyncTask<String, Integer, Long> {

		/**
		 * Set from the execute argument and replaced by "launch_restart" when the stored reinit
		 * flag is set.
		 */
		public String launchMode = "";
		public boolean restartRequested = false;

		@Override
		public Long doInBackground(String... launchType) {
			boolean hasAnnotationsKey = false;
			boolean hasAnnotations = false;
			launchMode = launchType[0];
			// The reinit flag is cleared once read, so a single request forces only one
			// restart-style run.
			restartRequested = preferences.getBoolean(
					"reinit", false);
			if (restartRequested) {
				launchMode = "launch_restart";
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("reinit", false);
				editor.commit();
			}

			// Only the "launch_restart" mode restores bookmarks; startLoading passes it when the
			// database was reinstalled.
			if (!launchMode.equals("launch_intent")
					&& launchMode.equals("launch_restart")) {
				// restore bookmark data from backup
				try {
					File bookmarksFile = new File(StorageManager.appDir, "/bookmarks.txt");
					if (bookmarksFile.exists()) {
						FileInputStream fisBookmarks = new FileInputStream(
								bookmarksFile.toString());
						BufferedReader bR = new BufferedReader(
								new InputStreamReader(fisBookmarks));
						String bookmarkLine;
						StringBuilder sBBook = new StringBuilder();
						// Each line of bookmarks.txt is followed by "#", so splitting on "#" gives
						// one entry per line, and each entry is matched against title_var.
						while ((bookmarkLine = bR.readLine()) != null) {
							sBBook.append(bookmarkLine);
							sBBook.append("#");
						}
						bR.close();
						String artworkBookmarkIds = sBBook.toString();

						// The restore runs only if the joined text contains an underscore.
						if (artworkBookmarkIds.contains("_")) {
							String bookmarked[] = artworkBookmarkIds
									.split("#");
							int totalBook = bookmarked.length;
							if (totalBook > 0) {
								dbHelper = new DatabaseHelper(
										splash.this);
								dbHelper.openDatabase();
								ContentValues bookmarkData = new ContentValues();
								bookmarkData.put("bookmarked", 1);
								String whereClause = "";
								int counter = 0;
								int idx = 0;

								for (String item : bookmarked) {
									if (item != null) {
										if (idx == 0) {
											whereClause = "title_var="
													+ DatabaseUtils.sqlEscapeString(item);
											idx = 1;
										} else {
											whereClause += " OR title_var="
													+ DatabaseUtils.sqlEscapeString(item);
										}

										// Entries are flushed when counter is a multiple of 5. The
										// first entry (counter 0) is updated alone, entries 2 to 6
										// then build one OR clause that is flushed at counter 5,
										// and idx=0 makes the next entry start a new clause.
										if (counter % 5 == 0) {
											if (!dbHelper
													.isDatabaseOpen()) {
												dbHelper
														.openDatabase();
											}
											dbHelper
													.updateArtwork(
															whereClause,
															bookmarkData);
											idx = 0;
										}
										counter++;
										// Progress is the share of entries handled, e.g. 3 of 12
										// entries gives (3/12)*100 = 25.
										publishProgress((int) (((float) counter / totalBook) * 100));
									}
								}
								// execute final
								if (idx != 0) {
									if (!dbHelper.isDatabaseOpen()) {
										dbHelper.openDatabase();
									}
									dbHelper.updateArtwork(whereClause,
											bookmarkData);
								}
							}
						}
					}
				} catch (Exception e) {
					Log.i("ergsart_slideshow_start",
							"##############Error bookmarks file:"
									+ e.toString());
				}
			}

			if (useTempFolders) {
				// Clean up any temp directories.
				checkStorage(splash.this);
				if (getTempHdpiDir().exists())
					deleteRecursive(getTempHdpiDir());
				if (getTempMdpiDir().exists())
					deleteRecursive(getTempMdpiDir());
				if (getTempLdpiDir().exists())
					deleteRecursive(getTempLdpiDir());
				// recreate temporary directories
				checkStorage(splash.this);
			}
			try {
				PackageManager pm = getPackageManager();
				// getPackageInfo throws NameNotFoundException when the key package is absent,
				// which leaves hasAnnotations false.
				pm.getPackageInfo(
						"com.velvoria.ergsart_key",
						PackageManager.GET_META_DATA);
				hasAnnotations = true;
			} catch (PackageManager.NameNotFoundException e1) {
				hasAnnotations = false;
			}

			if (hasAnnotations) {
				PackageManager PM = splash.this
						.getPackageManager();
				int sigCheck = PM
						.checkSignatures(
								"com.velvoria.ergsart_slideshow",
								"com.velvoria.ergsart_key");
				// The key counts only when the key package and this app are signed with matching
				// certificates; only then is ergsart_key stored as true.
				if (sigCheck == PackageManager.SIGNATURE_MATCH) {
					hasAnnotationsKey = true;
					// store key confirmed
					SharedPreferences.Editor editor = preferences
							.edit();
					editor.putBoolean("ergsart_key", true);
					editor.commit();
				}
			}

			// Every other case, whether the package is missing or the signatures differ, stores
			// ergsart_key as false, so the preference always reflects this run.
			if (!hasAnnotationsKey) {
				// store key not available
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("ergsart_key", false);
				editor.commit();
			}

			return 0L;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			loadProgressBar.setProgress(progress[0]);
		}

		@Override
		public void onPostExecute(Long result) {
			// Errors from hiding the progress bars are only logged, so the launch below is still
			// scheduled.
			try {
				loadProgressBar.setVisibility(View.GONE);
				getSpinProgressBar().setVisibility(View.GONE);
			} catch (Exception e) {
				Log.i("ergsart_slideshow_start",
						"########## error dismiss dialog gen dj");
			}
			long doCancel = -1;
			// Only a result of -1 skips the launch; doInBackground returns 0, so the delayed
			// launch is posted after splashDelayMs.
			if (result != doCancel) {
				new Handler().postDelayed(new DelayedLaunchRunnable(this),
						splashDelayMs);
			}
		}

		@Override
		public void onPreExecute() {
			loadProgressBar.setVisibility(View.VISIBLE);
			getSpinProgressBar().setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Recursively delete everything in {@code dir}.
	 *
	 * @param fileOrDirectory
	 *            recursively delete this
	 */
	public void deleteRecursive(final File fileOrDirectory) {
		// Children are deleted first because File.delete does not remove a directory that still
		// has entries.
		if (fileOrDirectory.isDirectory())
			for (final File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		fileOrDirectory.delete();
	}

	/**
	 * Write data to a file.
	 *
	 * @param data
	 *            data to write to the file
	 * @param fileName
	 *            file name
	 * @return always true; write errors are only logged
	 */
	public final boolean writeFile(String fileName, String data) {
		try {
			FileOutputStream outputStream;
			File out = new File(fileName);
			// Passing false opens the file for overwrite, so an existing file is truncated; an
			// empty data string creates an empty file, which is how the .nomedia markers are made.
			outputStream = new FileOutputStream(out, false);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					outputStream);
			outputStreamWriter.write(data);
			outputStreamWriter.flush();
			outputStreamWriter.close();
		} catch (Exception e) {
			Log.i("ergsart_slideshow_start", "Write data error 83498:"
					+ e.toString());
		}
		return true;
	}
	
	public final boolean startLoading(boolean dbUpdate) {

		// The storage directories are created before the database copy, because the copy writes
		// into them.
		StorageManager.createStorageDirs();
		// background processing of data.
		if (dbUpdate) {
			StorageManager.createStorageDirs();
			// try to copy the database.
			if (!copyDatabase()) {
				// copy failed, restore the default path.
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(MainApplication.instance);
				SharedPreferences.Editor editor = prefs.edit();
				// rfs starts empty, so this branch always runs here. It first stores an empty
				// locateRootFolder, then fetches the default root path, and the later put stores
				// that path.
				String rfs = "";
				// clear shared preference.
				if (TextUtils.isEmpty(rfs)) {
					editor.putString("locateRootFolder", rfs);
					editor.commit();
					rfs = StorageManager.getRootFolderPath();
				}
				// store the default root folder
				editor.putString("locateRootFolder", rfs);
				editor.commit();
				// recreate directory structure.
				StorageManager.createStorageDirs();
				StorageManager.createStorageDirs();
				Toast.makeText(this, getString(R.string.default_path_restored),
						Toast.LENGTH_LONG).show();
				// The result of this second copy is not checked; dbInstalled is set to true either
				// way.
				copyDatabase();
			}
			// indicate installed database.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("dbInstalled", true);
			editor.commit();
		}
		// A database update leads to a restart-style run that restores bookmarks; otherwise the
		// task runs in intent mode and skips the restore.
		String launchArg = dbUpdate ? "launch_restart" : "launch_intent";
		new StartupTask().execute(launchArg);
		return true;
	}

	public static boolean passThrough(final boolean b) {
		return b;
	}

	public final boolean copyDatabase() {
		boolean dbCopied = false;
		// prepareStorage runs first so the directory fields point at current paths and the folders
		// exist before the asset copy. The result is whatever copyDatabaseFromAssets returns, or
		// false if it throws.
		prepareStorage();

		try {
			dbHelper = new DatabaseHelper(this);
			dbCopied = dbHelper.copyDatabaseFromAssets();
		} catch (Exception e) {
			Log.i("ergsart_slideshow_start",
					"############error getCopyDB 6865");
		}
		return dbCopied;
	}

	/**
	 * A static entry point to prepareStorage that takes the activity explicitly, as StartupTask
	 * does through splash.this.
	 */
	public static boolean checkStorage(final splash ctx) {
		return ctx.prepareStorage();
	}

	public static File getTempHdpiDir() {
		return tempHdpiDir;
	}

	public static File getTempMdpiDir() {
		return tempMdpiDir;
	}

	public static File getTempLdpiDir() {
		return tempLdpiDir;
	}
}
