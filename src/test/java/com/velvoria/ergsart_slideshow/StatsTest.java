/*
 * Robolectric tests for StatsFetcher.fetchStats and the slideshow's most-viewed menu, both served
 * over HTTP by one local StatsServer that lives for the whole class. Before each test the default
 * preferences are fetched and the simulated Wi-Fi is marked connected, so every test starts
 * online; tests that need the offline path switch it off through setNetwork.
 */
package com.velvoria.ergsart_slideshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import app.stats.StatsFetcher;

import com.sun.net.httpserver.HttpServer;

import example.gallery.api.StatsServer;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    static HttpServer server;
    SharedPreferences prefs;

    /** The statistics server stand-in on this machine, reached through the JVM's HTTP proxy setting. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 picks a free port, which is read back below; DATA is a relative path, so tests
        // must run from the project root.
        server = StatsServer.start(0, Paths.get(StatsServer.DATA));
        // These properties apply to plain http URLs only.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        // Cleared so later test classes in this JVM don't send requests through a proxy port that
        // is closed.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Before
    public void networkUp() {
        Device.newProcess();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        setNetwork(true);
    }

    void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the state flips; the network is always reported available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0,
                true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void mostViewedListsTitlesAndCountsAsServedUpToTheSetting() {
        assertEquals(Arrays.asList("The_Starry_Night#9520", "Mona_Lisa#8800", "Girl_with_a_Pearl_Earring#7415",
                "Water_Lilies#6230", "Sunflowers#5980", "The_Night_Watch#4410", "Impression_Sunrise#3960",
                "The_Milkmaid#2875"), StatsFetcher.fetchStats("most_viewed", -1));
        // A setting of 3 caps every result: asking for 2 gives 2, asking for 2500 gives min(2500,
        // 3) = 3, and -1 uses the setting.
        prefs.edit().putString("customNbPaintingsStats", "3").commit();
        assertEquals(3, StatsFetcher.fetchStats("most_viewed", -1).size());
        assertEquals(2, StatsFetcher.fetchStats("most_viewed", 2).size());
        assertEquals(3, StatsFetcher.fetchStats("most_viewed", 2500).size());
        // A non-numeric setting yields all eight rows and is rewritten to 150.
        prefs.edit().putString("customNbPaintingsStats", "many").commit();
        assertEquals(8, StatsFetcher.fetchStats("most_viewed", -1).size());
        assertEquals("150", prefs.getString("customNbPaintingsStats", ""));
    }

    @Test
    public void visualSearchListsTitlesAndRanks() {
        assertEquals(Arrays.asList("Mona_Lisa#1", "Girl_with_a_Pearl_Earring#2"),
                StatsFetcher.fetchStats("visual_search", 2));
    }

    @Test
    public void nullWhenOfflineOrWhenTheServerAnswersAnError() {
        // The server answers 200 with an error object for features other than most_viewed, so this
        // null comes from the body.
        assertNull(StatsFetcher.fetchStats("best_rated", -1));
        setNetwork(false);
        assertNull(StatsFetcher.fetchStats("most_viewed", -1));
    }

    @Test
    public void mostViewedMenuItemShowsTheListedArtworksInOrder() throws Exception {
        main_slideshow show = Device.startSlideshow().get();
        show.showMostViewed();
        // 12 is the slide count before the list arrives.
        Device.await(() -> show.slideTitles.length != 12);
        // Six of the eight served titles remain, in view order and without the #count suffix;
        // Mona_Lisa and The_Night_Watch are absent.
        assertArrayEquals(new String[] { "The_Starry_Night", "Girl_with_a_Pearl_Earring", "Water_Lilies",
                "Sunflowers", "Impression_Sunrise", "The_Milkmaid" }, show.slideTitles);

        setNetwork(false);
        show.showMostViewed();
        Device.await(() -> "An error occurred".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        // The failed load keeps the previous six slides.
        assertEquals(6, show.slideTitles.length);
    }
}
