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

	public static SharedPreferences Y;
	/** Artist values: the "all artists" entry, then the artists of the database, sorted. */
	public static String[] A0;
	/** Labels of A0 for the multi-choice list. */
	public static String[] z0;
	/** Checked flags of A0. */
	public static boolean[] y0;
	/** True once A0, z0 and y0 are loaded. */
	public static boolean e0 = false;
	/** Where clause of the bookmarked artworks. */
	public static String b0 = "bookmarked=1";

	public ViewPager y;
	/** title_var of each slide shown. */
	public String[] I = new String[0];
	/** Label of each slide shown: "title - artist". */
	public String[] K = new String[0];
	/** Slide durations in ms, and their labels. */
	public int[] u = new int[] { 3000, 5000, 10000, 30000, 60000 };
	public String[] t;
	/** The slide duration in force. */
	public int S;

	public final Handler handler = new Handler();
	public final Runnable nextSlide = new Runnable() {
		public void run() {
			if (I.length > 0) {
				y.setCurrentItem((y.getCurrentItem() + 1) % I.length);
			}
			x();
		}
	};
	public QuickAction quickAction;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Y = PreferenceManager.getDefaultSharedPreferences(this);
		boolean fullscreen = Y.getBoolean("fullscreenDisplayOk",
				Y.getBoolean("mainFullscreen", true));
		getWindow().addFlags(fullscreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN
				: WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.main_slideshow);
		y = (ViewPager) findViewById(R.id.pager);
		t = getResources().getStringArray(R.array.durations);
		S = u[Y.getInt("slideshow_duration", 1)];

		String[] labels = getResources().getStringArray(R.array.menu_labels);
		quickAction = new QuickAction(this);
		for (int i = 0; i < labels.length; i++) {
			quickAction.addActionItem(new ActionItem(i, labels[i]));
		}
		quickAction.setOnActionItemClickListener(new QuickActionMenuListener(this,
				quickAction, labels));

		loadArtists();
		c("");
	}

	@Override
	public void onResume() {
		super.onResume();
		e(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		d(this);
	}

	/** Loads the artist lists of the artists dialog. */
	public void loadArtists() {
		e0 = false;
		Cursor cursor = database().query(true, "artworks", new String[] { "artist_var" },
				null, null, null, null, "artist_var", null);
		A0 = new String[cursor.getCount() + 1];
		z0 = new String[A0.length];
		A0[0] = "all_artists";
		z0[0] = getString(R.string.all_artists);
		while (cursor.moveToNext()) {
			A0[cursor.getPosition() + 1] = cursor.getString(0);
			z0[cursor.getPosition() + 1] = cursor.getString(0);
		}
		cursor.close();
		y0 = new boolean[A0.length];
		e0 = true;
	}

	/** The artworks matching where ("" for all) with its arguments: title_var mapped to the label. */
	public Map<String, String> artworks(String where, String... args) {
		Map<String, String> found = new LinkedHashMap<String, String>();
		Cursor cursor = database().query("artworks", new String[] { "title_var", "artist_var" },
				where.equals("") ? null : where, args, null, null, null);
		while (cursor.moveToNext()) {
			found.put(cursor.getString(0),
					cursor.getString(0).replace('_', ' ') + " - " + cursor.getString(1));
		}
		cursor.close();
		return found;
	}

	/** Shows the artworks matching where with its arguments, from the first slide. */
	public void c(String where, String... args) {
		show(artworks(where, args));
	}

	public void show(Map<String, String> slides) {
		I = slides.keySet().toArray(new String[0]);
		K = slides.values().toArray(new String[0]);
		y.setAdapter(new SlideAdapter());
	}

	/** Schedules the next slide. */
	public void x() {
		handler.postDelayed(nextSlide, S);
	}

	/** Cancels the next slide. */
	public void y() {
		handler.removeCallbacks(nextSlide);
	}

	/** Stops the slideshow. */
	public static void d(main_slideshow m) {
		m.y();
	}

	/** Starts or resumes the slideshow. */
	public static void e(main_slideshow m) {
		m.y();
		m.x();
	}

	/** Bookmarks the slide in front, in the database and in the bookmarks file that the splash restores. */
	public void w() {
		if (I.length == 0) {
			return;
		}
		String title = I[y.getCurrentItem()];
		ContentValues values = new ContentValues();
		values.put("bookmarked", 1);
		database().update("artworks", values, "title_var=?", new String[] { title });
		try {
			FileWriter writer = new FileWriter(new File(StorageManager.appDir, "bookmarks.txt"), true);
			writer.write(title + "\n");
			writer.close();
			Toast.makeText(this, getString(R.string.done), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
	}

	/** Shows the most viewed artworks, in the order the statistics server lists them. */
	public void s() {
		new AsyncTask<Void, Void, List<String>>() {
			@Override
			public List<String> doInBackground(Void... none) {
				return StatsFetcher.fetchStats("most_viewed", -1);
			}

			@Override
			public void onPostExecute(List<String> stats) {
				if (stats == null) {
					Toast.makeText(main_slideshow.this, getString(R.string.error),
							Toast.LENGTH_SHORT).show();
					return;
				}
				Map<String, String> all = artworks("");
				Map<String, String> viewed = new LinkedHashMap<String, String>();
				for (String entry : stats) {
					String title = entry.substring(0, entry.lastIndexOf('#'));
					if (all.containsKey(title)) {
						viewed.put(title, all.get(title));
					}
				}
				show(viewed);
			}
		}.execute();
	}

	/** Sends an analytics event. */
	public void c(String category, String action, String label) {
		Bundle params = new Bundle();
		params.putString("action", action);
		params.putString("label", label);
		FirebaseAnalytics.getInstance(this).logEvent(category, params);
	}

	/** Sends an analytics event with a value. */
	public static void a(main_slideshow m, String category, String action, String label,
			long value) {
		Bundle params = new Bundle();
		params.putString("action", action);
		params.putString("label", label);
		params.putLong("value", value);
		FirebaseAnalytics.getInstance(m).logEvent(category, params);
	}

	/** The artworks database, opened when needed. */
	public SQLiteDatabase database() {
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
			return I.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View slide = LayoutInflater.from(main_slideshow.this).inflate(R.layout.slide,
					container, false);
			ImageView image = (ImageView) slide.findViewById(R.id.slideImage);
			File picture = new File(StorageManager.hdpiDir, I[position] + ".jpg");
			if (picture.exists()) {
				image.setImageBitmap(BitmapFactory.decodeFile(picture.toString()));
			} else {
				image.setImageResource(R.drawable.placeholder);
			}
			((TextView) slide.findViewById(R.id.slideLabel)).setText(K[position]);
			slide.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					quickAction.show(v);
				}
			});
			container.addView(slide);
			return slide;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
