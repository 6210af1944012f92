/*
 * Shows the artworks of the database as a paged slideshow that advances on a timer. onCreate reads
 * the fullscreen and duration preferences, builds the QuickAction menu whose choices go to
 * QuickActionMenuListener, fills the static artist arrays used by the artists dialog and shows all
 * artworks. Slides come from a query that maps title_var to a "title - artist" label, and show()
 * splits that map into the index-aligned slideTitles and slideLabels arrays behind a new
 * SlideAdapter. The handler posts nextSlide again after each period; onResume restarts it and
 * onPause cancels it, so slides only move while the screen is in front.
 */
package com.velvoria.ergsart_slideshow;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.database.DatabaseHelper;
import app.stats.StatsFetcher;
import app.storage.StorageManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import java.io.File;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The slideshow screen: one slide per artwork, moving on by itself, with the QuickAction menu on a
 * tap.
 */
public class main_slideshow extends Activity {

	//--------------
	// Static fields.

	public static SharedPreferences preferences;
	/** Artist values: the "all artists" entry, then the artists of the database, sorted. */
	public static String[] artistValues;
	/** Labels of artistValues for the multi-choice list. */
	public static String[] artistLabels;
	/** Checked flags of artistValues. */
	public static boolean[] artistChecked;
	/** True once artistValues, artistLabels and artistChecked are loaded. */
	public static boolean artistsLoaded = false;
	/** Where clause of the bookmarked artworks. */
	public static String bookmarkedWhere = "bookmarked=1";

	public ViewPager pager;
	/** title_var of each slide shown. */
	public String[] slideTitles = new String[0];
	/** Label of each slide shown: "title - artist". */
	public String[] slideLabels = new String[0];
	/** Slide durations in ms, and their labels. */
	public int[] durations = new int[] { 3000, 5000, 10000, 30000, 60000 };
	/**
	 * Filled from R.array.durations in onCreate; entry i is the label of durations[i], so both
	 * arrays must have the same length.
	 */
	public String[] durationLabels;
	/** The slide duration in force. */
	public int duration;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * nextSlide runs on the main thread where it may touch the pager.
	 */
	public final Handler handler = new Handler();
	/**
	 * Moves one page forward and wraps at the end: with 12 slides, page 11 goes to (11 + 1) % 12 =
	 * 0. It always schedules itself again, so only cancelNextSlide stops the loop.
	 */
	public final Runnable nextSlide = new Runnable() {
		public void run() {
			// With no slides the modulo would divide by zero, so the page is left alone, but the
			// timer keeps running.
			if (slideTitles.length > 0) {
				pager.setCurrentItem((pager.getCurrentItem() + 1) % slideTitles.length);
			}
			scheduleNextSlide();
		}
	};
	public QuickAction quickAction;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// fullscreenDisplayOk, written by the fullscreen menu choice, wins; when it was never set,
		// mainFullscreen from the settings screen applies, with true as the default.
		boolean fullscreen = preferences.getBoolean("fullscreenDisplayOk",
				preferences.getBoolean("mainFullscreen", true));
		getWindow().addFlags(fullscreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN
				: WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.main_slideshow);
		pager = findViewById(R.id.pager);
		durationLabels = getResources().getStringArray(R.array.durations);
		// The stored value is an index into durations and must stay within 0–4; the default of 1
		// gives 5000 ms.
		duration = durations[preferences.getInt("slideshow_duration", 1)];

		String[] labels = getResources().getStringArray(R.array.menu_labels);
		quickAction = new QuickAction(this);
		// Each item's id is its position in menu_labels, which lets the listener pick the action
		// by index.
		for (int i = 0; i < labels.length; i++) {
			quickAction.addActionItem(new ActionItem(i, labels[i]));
		}
		quickAction.setOnActionItemClickListener(new QuickActionMenuListener(this,
				quickAction, labels));

		loadArtists();
		showArtworks("");
	}

	@Override
	public void onResume() {
		super.onResume();
		startSlideshow(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		stopSlideshow(this);
	}

	/** Loads the artist lists of the artists dialog. */
	public void loadArtists() {
		// Cleared while the arrays are rebuilt so the artists dialog refuses to open on
		// half-filled arrays; it is set again only after all three arrays are assigned.
		artistsLoaded = false;
		// The distinct query ordered by artist_var returns each artist once, in sorted order. Slot
		// 0 is kept for "all_artists", so cursor row r goes to index r + 1. For example, 3 artists
		// give arrays of length 4.
		Cursor cursor = database().query(true, "artworks", new String[] { "artist_var" },
				null, null, null, null, "artist_var", null);
		artistValues = new String[cursor.getCount() + 1];
		artistLabels = new String[artistValues.length];
		artistValues[0] = "all_artists";
		artistLabels[0] = getString(R.string.all_artists);
		while (cursor.moveToNext()) {
			artistValues[cursor.getPosition() + 1] = cursor.getString(0);
			artistLabels[cursor.getPosition() + 1] = cursor.getString(0);
		}
		cursor.close();
		// A new array starts all false, so every reload drops earlier checks.
		artistChecked = new boolean[artistValues.length];
		artistsLoaded = true;
	}

	/** The artworks matching where ("" for all) with its arguments: title_var mapped to the label. */
	public Map<String, String> artworks(String where, String... args) {
		// LinkedHashMap keeps the cursor's row order. A title_var that appears twice keeps its
		// first position, but its label is taken from the later row.
		Map<String, String> found = new LinkedHashMap<String, String>();
		Cursor cursor = database().query("artworks", new String[] { "title_var", "artist_var" },
				where.equals("") ? null : where, args, null, null, null);
		while (cursor.moveToNext()) {
			// The label swaps underscores for spaces: "The_Starry_Night" with its artist becomes
			// "The Starry Night - " followed by the artist.
			found.put(cursor.getString(0),
					cursor.getString(0).replace('_', ' ') + " - " + cursor.getString(1));
		}
		cursor.close();
		return found;
	}

	/** Shows the artworks matching where with its arguments, from the first slide. */
	public void showArtworks(String where, String... args) {
		show(artworks(where, args));
	}

	public void show(Map<String, String> slides) {
		// keySet and values of the same map iterate in the same order, so slideTitles[i] and
		// slideLabels[i] always describe one slide.
		slideTitles = slides.keySet().toArray(new String[0]);
		slideLabels = slides.values().toArray(new String[0]);
		// A new adapter makes the pager rebuild its pages from the new arrays and go back to the
		// first slide.
		pager.setAdapter(new SlideAdapter());
	}

	/** Schedules the next slide. */
	public void scheduleNextSlide() {
		// Each call adds one more pending run, so callers that may already have one queued cancel
		// first.
		handler.postDelayed(nextSlide, duration);
	}

	/** Cancels the next slide. */
	public void cancelNextSlide() {
		handler.removeCallbacks(nextSlide);
	}

	/** Stops the slideshow. */
	public static void stopSlideshow(main_slideshow m) {
		m.cancelNextSlide();
	}

	/** Starts or resumes the slideshow. */
	public static void startSlideshow(main_slideshow m) {
		// Cancelling first makes sure at most one nextSlide is pending. Without it, a resume could
		// leave two runs, and slides would move twice per period.
		m.cancelNextSlide();
		m.scheduleNextSlide();
	}

	/** Bookmarks the slide in front, in the database and in the bookmarks file that the splash restores. */
	public void bookmarkSlide() {
		// With no slides, the current page index would point past the empty array.
		if (slideTitles.length == 0) {
			return;
		}
		String title = slideTitles[pager.getCurrentItem()];
		ContentValues values = new ContentValues();
		values.put("bookmarked", 1);
		// The title is passed as a bound argument, so quotes in a title cannot change the
		// statement.
		database().update("artworks", values, "title_var=?", new String[] { title });
		try {
			// The writer appends, so each bookmark adds one line holding the raw title_var, the
			// format the splash reads back.
			FileWriter writer = new FileWriter(new File(StorageManager.appDir, "bookmarks.txt"), true);
			writer.write(title + "\n");
			writer.close();
			Toast.makeText(this, getString(R.string.done), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
	}

	/** Shows the most viewed artworks, in the order the statistics server lists them. */
	public void showMostViewed() {
		// The fetch runs off the main thread; onPostExecute runs back on the main thread, where
		// show() may replace the pager's adapter.
		new AsyncTask<Void, Void, List<String>>() {
			@Override
			public List<String> doInBackground(Void... none) {
				return StatsFetcher.fetchStats("most_viewed", -1);
			}

			@Override
			public void onPostExecute(List<String> stats) {
				// A null list means the fetch failed; the slides in view are kept and only a toast
				// is shown.
				if (stats == null) {
					Toast.makeText(main_slideshow.this, getString(R.string.error),
							Toast.LENGTH_SHORT).show();
					return;
				}
				Map<String, String> all = artworks("");
				Map<String, String> viewed = new LinkedHashMap<String, String>();
				for (String entry : stats) {
					// Text from the last '#' onward is dropped: "Sunflowers#x" gives "Sunflowers".
					// Each entry must contain a '#'.
					String title = entry.substring(0, entry.lastIndexOf('#'));
					// Titles that the local database lacks are skipped; the rest keep the order of
					// the fetched list.
					if (all.containsKey(title)) {
						viewed.put(title, all.get(title));
					}
				}
				show(viewed);
			}
		}.execute();
	}

	/** Sends an analytics event. */
	public void logEvent(String category, String action, String label) {
		// The category becomes the analytics event name, with action and label sent as string
		// parameters.
		Bundle params = new Bundle();
		params.putString("action", action);
		params.putString("label", label);
		FirebaseAnalytics.getInstance(this).logEvent(category, params);
	}

	/** Sends an analytics event with a value. */
	public static void logEvent(main_slideshow m, String category, String action, String label,
			long value) {
		Bundle params = new Bundle();
		params.putString("action", action);
		params.putString("label", label);
		params.putLong("value", value);
		FirebaseAnalytics.getInstance(m).logEvent(category, params);
	}

	/** The artworks database, opened when needed. */
	public SQLiteDatabase database() {
		// The helper is shared; the database is opened on first use and then read from the static
		// DatabaseHelper.database field.
		DatabaseHelper helper = DatabaseHelper.getInstance(this);
		if (!helper.isDatabaseOpen()) {
			helper.openDatabase();
		}
		return DatabaseHelper.database;
	}

	/** One page per slide: the artwork's picture, or the placeholder, with its label. */
	public class SlideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Reads the arrays at call time; show() installs a new adapter whenever the arrays are
			// replaced, so the count and the arrays always agree.
			return slideTitles.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's view is also its key object, returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View slide = LayoutInflater.from(main_slideshow.this).inflate(R.layout.slide,
					container, false);
			ImageView image = slide.findViewById(R.id.slideImage);
			// Pictures are looked up as <title_var>.jpg in StorageManager.hdpiDir; a missing file
			// shows the placeholder drawable.
			File picture = new File(StorageManager.hdpiDir, slideTitles[position] + ".jpg");
			if (picture.exists()) {
				image.setImageBitmap(BitmapFactory.decodeFile(picture.toString()));
			} else {
				image.setImageResource(R.drawable.placeholder);
			}
			((TextView) slide.findViewById(R.id.slideLabel)).setText(slideLabels[position]);
			// A tap on any slide opens the same QuickAction menu, anchored to the tapped view.
			slide.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					quickAction.show(v);
				}
			});
			// The page must be added to the container and returned, because the pager matches it
			// back through isViewFromObject.
			container.addView(slide);
			return slide;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view when the pager drops a page that is far from the current one.
			container.removeView((View) object);
		}
	}
}
