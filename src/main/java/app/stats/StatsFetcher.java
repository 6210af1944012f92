/*
 * Downloads a ranked list of artworks from a remote JSON service and returns each entry as a
 * "title#number" string. fetchStats first picks how many items to ask for, from preferences or the
 * max argument, and repairs a non-numeric stored count. It then builds a query URL whose endpoint
 * and parameters depend on whether type is "visual_search", reads the response body and parses it
 * as a JSON array. Null is returned when there is no network, the body is unreadable or not an
 * array, the service reports an error message, or any other exception occurs.
 */
package app.stats;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.storage.StorageManager;

import com.velvoria.ergsart_slideshow.MainApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsFetcher {

    /**
     * max of -1 means use the stored preference; for example max 300 requests "300", while max
     * 2500 or larger also falls back to the preference.
     */
    public static ArrayList<String> fetchStats(final String type, int max) {
        if (!StorageManager.isNetworkConnected()) {
            return null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.instance);
        String nbPaintings;
        try {
            nbPaintings = prefs.getString("customNbPaintingsStats", "150");
            // visual_search reads its own preference, defaulting to 50 instead of 150.
            if (type.equals("visual_search")) {
                nbPaintings = prefs.getString("customNbPaintingsVisualSearch", String.valueOf(50));
            }

            if (max != -1 && max < 2500) {
                nbPaintings = String.valueOf(max);
            }
        } catch (Exception e) {
            return null;
        }
        // An empty count becomes "100"; a stored value such as "abc" fails the parse below, which
        // rewrites the stats preference (and the visual search one for that type) and requests
        // 150.
        if (TextUtils.isEmpty(nbPaintings)) {
            nbPaintings = "100";
        } else {
            try {
                // The parsed value is discarded; the call only checks that the text is numeric.
                Integer.parseInt(nbPaintings);
            } catch (Exception e) {
                // Invalid preference: reset it and use the default count
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("customNbPaintingsStats", "150");
                if (type.equals("visual_search")) {
                    editor.putString("customNbPaintingsVisualSearch", String.valueOf(50));
                }
                editor.commit();
                nbPaintings = "150";
            }
        }
        URL url = null;
        String nomUrl = "";
        String fileListStringFinal = "";
        // Kept at 42 when the package lookup below fails.
        int ergsartVersion = 42;
        String visualFeature = "";

        // type and the count are put into the query string exactly as given, without encoding.
        nomUrl = "http://api.gallery.example/api/data_artworks_stats.php?ErgsArt=Gallery&ErgsArt_feature=" + type + "&ErgsArt_nb=" + nbPaintings;
        if (type.equals("visual_search")) {
            try {
                PackageInfo pInfo = MainApplication.instance.getPackageManager().getPackageInfo("com.velvoria.ergsart", 0);
                ergsartVersion = pInfo.versionCode;
            } catch (Exception e) {
            }
            try {
                // For visual_search this replaces the stats URL completely, sending the package
                // version code and visualFeature, which stays empty here.
                nomUrl = "http://api.gallery.example/api/data_visual.php?ErgsArt_nb=" + nbPaintings + "&ErgsArt=" + String.valueOf(ergsartVersion) + "&ErgsArt_feature=" + visualFeature;
            } catch (Exception e) {
                return null;
            }

        }

        try {

            url = new URL(nomUrl);
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Only a 30 second connect timeout is set; reading has no timeout.
            conn.setConnectTimeout(30 * 1000);
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", MainApplication.userAgent + " - From Art Studio/Android API Commons-HttpClient/3.1");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            conn.setRequestProperty("Expect", "100-continue");
            conn.setDoOutput(true);
            conn.connect();

            // This connection is used only to get the response code; the body is read through
            // url.openStream, a separate request that does not carry the headers set above.
            final int statusCode = conn.getResponseCode();
            conn.disconnect();
            final InputStream bis = new BufferedInputStream(url.openStream(), 1024 * 16);
            try {
                // The body is decoded as ISO-8859-1, its lines are joined with newlines and the
                // result is trimmed before parsing.
                final BufferedReader readerIn = new BufferedReader(new InputStreamReader(bis, "iso-8859-1"), 16384);
                String lineIn = "";
                final StringBuilder sb = new StringBuilder();
                while ((lineIn = readerIn.readLine()) != null) {
                    sb.append(lineIn + "\n");
                }
                bis.close();
                fileListStringFinal = sb.toString().trim();
            } catch (Exception e) {
                bis.close();
                return null;
            }
            JSONArray json = null;
            try {
                json = new JSONArray(fileListStringFinal);
            } catch (JSONException e) {
                return null;
            }

            final int length = json.length();
            // Any occurrence of the text "error_message" in the body makes the first object be
            // checked; if it lacks the error_message or error key, getString throws and the outer
            // catch returns null, and a non-empty message also returns null.
            final boolean hasErrorMessage = length > 0 && fileListStringFinal.contains("error_message");
            if (hasErrorMessage) {
                final JSONObject obj = json.getJSONObject(0);
                final String errorMsg = obj.getString("error_message");
                final String errorCode = obj.getString("error");
                if (errorMsg != null && !errorMsg.equals("")) {
                    return null;
                }
            }

            final ArrayList<String> items = new ArrayList<String>();
            // Every object needs title_var plus rank for visual_search or stats_number otherwise,
            // so {"title_var":"Sunrise","stats_number":12} becomes "Sunrise#12"; one missing key
            // throws and the whole call returns null.
            for (int i = 0; i < length; i++) {
                JSONObject obj = json.getJSONObject(i);
                String item = "";
                if (type.equals("visual_search")) {
                    item = obj.getString("title_var") + "#" + obj.getInt("rank");
                } else {
                    item = obj.getString("title_var") + "#" + obj.getInt("stats_number");
                }
                items.add(item);
            }
            return items;
        } catch (Exception e) {
            return null;
        }
    }

}
