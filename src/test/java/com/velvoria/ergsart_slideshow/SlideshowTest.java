/*
 * Robolectric tests of the slideshow screen. Each test clears static state, follows the splash
 * into main_slideshow and gets the bundled twelve-artwork database. choose() drives the
 * QuickAction menu: it taps a slide, clicks a row in the AlertDialog that appears and returns the
 * newest dialog, so a test can go on into a submenu. Time moves with the main looper's idleFor, so
 * the slide timer fires without real waiting.
 */
package com.velvoria.ergsart_slideshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {

    ActivityController<main_slideshow> controller;
    main_slideshow show;

    @Before
    public void setUp() throws Exception {
        // Resets statics first so the database helper and root folder of an earlier test are not
        // reused.
        Device.newProcess();
        controller = Device.startSlideshow();
        show = controller.get();
    }

    /** Taps the slide in front and chooses the menu item at pos. */
    AlertDialog choose(int pos) {
        // Every slide opens the same menu, and the actions use the pager's current item, so the
        // first child serves even when another slide is in front.
        show.pager.getChildAt(0).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(pos);
        shadowOf(Looper.getMainLooper()).idle();
        // When the choice opened a submenu, this is that submenu; otherwise it is still the menu.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void waitFor(int ms) {
        // Advances the looper clock, which runs delayed posts such as nextSlide that fall due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void everyArtworkIsASlideWithItsPictureOrThePlaceholder() throws Exception {
        // No hdpi picture exists after install, so the first slide shows the placeholder beneath
        // its spaced-out label.
        assertEquals(12, show.slideTitles.length);
        View slide = show.pager.getChildAt(0);
        assertEquals("The Starry Night - Vincent van Gogh",
                ((TextView) slide.findViewById(R.id.slideLabel)).getText().toString());
        assertEquals(R.drawable.placeholder, shadowOf(((ImageView) slide.findViewById(R.id.slideImage))
                .getDrawable()).getCreatedFromResId());

        // Writing an 8×6 JPEG under the first title and calling showArtworks again rebuilds the
        // pages; a width of 8 proves the decoded file replaced the placeholder.
        FileOutputStream out = new FileOutputStream(new File(StorageManager.hdpiDir, "The_Starry_Night.jpg"));
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        show.showArtworks("");
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = (ImageView) show.pager.getChildAt(0).findViewById(R.id.slideImage);
        assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void slidesMoveOnAfterTheDurationWrapAndStopWhenNotInFront() {
        // The default duration index 1 maps to 5000 ms, so one period moves the slide from 0 to 1.
        assertEquals(5000, show.duration);
        waitFor(5000);
        assertEquals(1, show.pager.getCurrentItem());
        // From the last of 12 slides, one period wraps to (11 + 1) % 12 = 0.
        show.pager.setCurrentItem(11);
        waitFor(5000);
        assertEquals(0, show.pager.getCurrentItem());
        // Pausing cancels nextSlide, so 20 seconds pass without a move.
        controller.pause();
        waitFor(20000);
        assertEquals(0, show.pager.getCurrentItem());
    }

    @Test
    public void tapShowsTheEightItemMenuAndChoicesGoToAnalytics() {
        show.pager.getChildAt(0).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(8, shadowOf(menu).getItems().length);
        assertEquals("Fullscreen", shadowOf(menu).getItems()[7].toString());
        // Row 4 is "Go to slide". The analytics call reaches the log under the FirebaseAnalytics
        // tag, and the loop searches it for the event text.
        choose(4);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.msg.contains("quick_action_settings_Go to slide");
        }
        assertTrue(logged);
    }

    @Test
    public void artistsListFiltersStoresAndClears() {
        // Row 0 of the artist list is "All artists". Checking row 3 and pressing OK keeps that
        // artist's 4 artworks and stores the checked artists in list_checked, each ended by '#'.
        AlertDialog artists = choose(0);
        assertEquals("All artists", shadowOf(artists).getItems()[0].toString());
        shadowOf(artists).clickOnItem(3);
        Device.click(artists.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(4, show.slideTitles.length);
        assertEquals("Vincent van Gogh#", main_slideshow.preferences.getString("list_checked", ""));

        artists = choose(0);
        // The dialog reopens with the earlier check still set, and neutral empties list_checked
        // and shows "Done".
        assertTrue(main_slideshow.artistChecked[3]);
        Device.click(artists.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertEquals("", main_slideshow.preferences.getString("list_checked", null));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        artists = choose(0);
        Device.click(artists.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(artists.isShowing());

        // Clearing the flag stands for a reload in progress; the menu then shows a toast instead
        // of the dialog.
        main_slideshow.artistsLoaded = false;
        choose(0);
        assertEquals("The list of artists is not ready yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anArtistWithAnApostropheFiltersToTheirArtworks() {
        // Adds an artwork whose artist name contains an apostrophe and reloads the artists; the
        // name sorts into row 2, and filtering on it must still give exactly that one artwork.
        ContentValues values = new ContentValues();
        values.put("title_var", "Red_Canna");
        values.put("artist_var", "Georgia O'Keeffe");
        show.database().insert("artworks", null, values);
        show.loadArtists();
        AlertDialog artists = choose(0);
        shadowOf(artists).clickOnItem(2);
        Device.click(artists.getButton(DialogInterface.BUTTON_POSITIVE));
        assertArrayEquals(new String[] { "Red_Canna" }, show.slideTitles);
    }

    @Test
    public void bookmarkThisMarksTheSlideAndTheBookmarksItemShowsIt() throws Exception {
        // Row 1 bookmarks the slide in front, index 2. The database flag and a one-line bookmarks
        // file are both checked, and row 5 then shows only that bookmarked artwork.
        show.pager.setCurrentItem(2);
        choose(1);
        String title = show.slideTitles[2];
        assertEquals(1, Device.count("bookmarked=1 AND title_var='" + title + "'"));
        List<String> lines = Files.readAllLines(new File(StorageManager.appDir, "bookmarks.txt").toPath());
        assertEquals(Arrays.asList(title), lines);
        choose(5);
        assertArrayEquals(new String[] { title }, show.slideTitles);
    }

    @Test
    public void slideshowControlsStopStartJumpAndSetTheDuration() {
        // Row 3 opens the slideshow controls. Stop (0) holds the slide for 20 seconds; start (1)
        // moves it after 5000 ms; last (3) jumps to 11; first (2) jumps back to 0.
        shadowOf(choose(3)).clickOnItem(0);
        waitFor(20000);
        assertEquals(0, show.pager.getCurrentItem());
        shadowOf(choose(3)).clickOnItem(1);
        waitFor(5000);
        assertEquals(1, show.pager.getCurrentItem());
        shadowOf(choose(3)).clickOnItem(3);
        assertEquals(11, show.pager.getCurrentItem());
        shadowOf(choose(3)).clickOnItem(2);
        assertEquals(0, show.pager.getCurrentItem());

        shadowOf(choose(3)).clickOnItem(4);
        AlertDialog durations = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("3 seconds", shadowOf(durations).getItems()[0].toString());
        // Choosing "3 seconds" sets 3000 ms, saves index 0, shows "Done" and restarts the timer,
        // so one slide moves after 3000 ms.
        shadowOf(durations).clickOnItem(0);
        assertEquals(3000, show.duration);
        assertEquals(0, main_slideshow.preferences.getInt("slideshow_duration", 1));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        waitFor(3000);
        assertEquals(1, show.pager.getCurrentItem());
    }

    @Test
    public void goToSlideListsNumberedLabelsAndShowsTheChosenRow() {
        AlertDialog slides = choose(4);
        // Rows count from 1, so index 5 reads "6 : " followed by its label, and clicking it jumps
        // to page 5.
        assertEquals("6 : " + show.slideLabels[5], shadowOf(slides).getItems()[5].toString());
        shadowOf(slides).clickOnItem(5);
        assertEquals(5, show.pager.getCurrentItem());
    }

    @Test
    public void settingsOpensThePreferencesScreen() {
        // Row 6 starts the settings screen. The screen is built from the recorded intent, and each
        // key must exist in its XML.
        choose(6);
        Intent intent = shadowOf(show).getNextStartedActivity();
        PreferenceActivity settings = Robolectric.buildActivity(preferences.class, intent).setup().get();
        for (String key : new String[] { "locateRootFolder", "customPathEnabled", "customPath", "mainFullscreen",
                "reconfig", "reinit", "customNbPaintingsStats", "customNbPaintingsVisualSearch" }) {
            assertNotNull(key, settings.findPreference(key));
        }
    }

    @Test
    public void fullscreenFlipsTheWindowAndIsAppliedAtTheNextStart() {
        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // The window starts fullscreen by default. Row 7 stores fullscreenDisplayOk as false and
        // clears the flag at once, and a new slideshow reads that key first, so it starts without
        // fullscreen.
        assertNotEquals(0, show.getWindow().getAttributes().flags & fullscreen);
        choose(7);
        assertFalse(main_slideshow.preferences.getBoolean("fullscreenDisplayOk", true));
        assertEquals(0, show.getWindow().getAttributes().flags & fullscreen);
        main_slideshow next = Robolectric.buildActivity(main_slideshow.class).setup().get();
        assertEquals(0, next.getWindow().getAttributes().flags & fullscreen);
    }
}
