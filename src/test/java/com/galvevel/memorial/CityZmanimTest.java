/*
 * Checks how CityZmanim follows the server's location. For synagogue 2, Jerusalem's packs are
 * downloaded, saved under files/zmanim, remembered in the city_zmanim preferences and shown on the
 * daily times page. A city the server has no packs for leaves the bundled Haifa in place and saves
 * nothing. Both tests wait with advanceUntil for a condition rather than a fixed time.
 */
package com.galvevel.memorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubs.host.BoardHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = BoardHost.SCREEN)
public class CityZmanimTest {

    // The server's packs start from the machine's today, so these tests run on the real clock.

    @Test
    public void synagogue2DownloadsJerusalemsPacksAndTheDailyTimesShowThem() throws Exception {
        TestServer.url();
        MainActivity main = BoardHost.start(new Intent(Intent.ACTION_MAIN)
                .putExtra("debug_page", "daily_times"), "2");
        // The wait ends as soon as the city name changes, capped at 200 000 ms of advanced time,
        // and the next assertion fails if the cap came first.
        BoardHost.advanceUntil(() -> "ירושלים".equals(CityZmanim.cityName()), 200_000);
        assertEquals("ירושלים", CityZmanim.cityName());
        File dir = new File(main.getFilesDir(), "zmanim");
        // Both pack names carry the city's geonameid, 281184, which is the same number stored in
        // the preferences below.
        File times = new File(dir, "times-281184.json");
        assertTrue(new File(dir, "holidays-281184.json").isFile());
        assertEquals(281184, main.getSharedPreferences("city_zmanim", Context.MODE_PRIVATE)
                .getInt("geonameid", 0));

        // The next minute's refresh reads the new pack. Sunrise and sunset together tell
        // Jerusalem from Haifa on every day of the packs.
        BoardHost.advance(61_000, null);
        // The expected times come from the downloaded pack itself, keyed by DayTimes.dateKey of
        // today, so the check holds on whatever day the test runs.
        JSONObject today = new JSONObject(Files.readString(times.toPath(), StandardCharsets.UTF_8))
                .getJSONObject("times").getJSONObject(DayTimes.dateKey(DayTimes.today()))
                .getJSONObject("times");
        int position = DisplaySettingsConfig.getPageOrder().indexOf("daily_times");
        String text = DrawnText.of(((BoardFragment) BoardHost.page(main, position)).board);
        // Joining label and value with newlines requires them to be consecutive drawText calls, so
        // a label drawn beside a different value fails.
        assertTrue(text, text.contains("זמני היום\nירושלים\n"));
        assertTrue(text, text.contains("הנץ החמה\n" + today.getString("sunrise") + "\n"));
        assertTrue(text, text.contains("שקיעה\n" + today.getString("sunset") + "\n"));
    }

    @Test
    public void aCityWithoutPacksLeavesTheBundledHaifa() throws Exception {
        TestServer.url();
        MainActivity main = BoardHost.start(new Intent(Intent.ACTION_MAIN), "1");
        // A city the server has no packs for: both packs answer 404.
        CityZmanim.onServerLocation(main, new JSONObject().put("geonameid", 1).put("version", "1")
                .put("latitude", 31.0).put("longitude", 35.0).put("name", "אין"));
        // The first log line under the CityZmanim tag marks the end of the failed download
        // attempt.
        BoardHost.advanceUntil(() -> !ShadowLog.getLogsForTag("CityZmanim").isEmpty(), 200_000);
        assertTrue(ShadowLog.getLogsForTag("CityZmanim").get(0).msg
                .startsWith("Could not download the zmanim of 1;"));
        assertEquals("חיפה", CityZmanim.cityName());
        String[] files = new File(main.getFilesDir(), "zmanim").list();
        // list() returns null when the directory does not exist, so both a missing directory and
        // an empty one pass.
        assertTrue(files == null || files.length == 0);
        // No geonameid is stored, so the failed download leaves no city remembered for a later
        // start.
        assertFalse(main.getSharedPreferences("city_zmanim", Context.MODE_PRIVATE)
                .contains("geonameid"));
    }
}
