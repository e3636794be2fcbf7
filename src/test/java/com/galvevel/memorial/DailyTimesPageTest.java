/*
 * Checks that the daily times page draws the bundled Haifa times, and that a date outside the
 * bundled file still shows times taken from it.
 */
package com.galvevel.memorial;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.BoardHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = BoardHost.SCREEN)
public class DailyTimesPageTest {

    @Test
    public void theBundledCitysZmanimShowAndADateOutsideTheFileBorrowsThem() throws Exception {
        TestServer.url();
        // Reads the same asset the app bundles, through a path relative to the module's working
        // directory, so the expected sunsets follow the file's own contents.
        JSONObject file = new JSONObject(new String(Files.readAllBytes(
                Paths.get("src/main/assets/times-database.json")), StandardCharsets.UTF_8))
                .getJSONObject("times");
        String text = DrawnText.ofPage("daily_times", "2026-12-16T10:00");
        assertTrue(text, text.contains("חיפה"));
        // The newlines on both sides pin the sunset value to its own drawText call, right after
        // the label.
        assertTrue(text, text.contains("שקיעה\n" + sunset(file, "2026-12-16") + "\n"));

        // The file ends with 2027: a day in 2028 borrows the same date of 2027.
        text = DrawnText.ofPage("daily_times", "2028-03-10T10:00");
        assertTrue(text, text.contains("שקיעה\n" + sunset(file, "2027-03-10") + "\n"));
    }

    /**
     * Looks up one date's sunset string under the file's "times" object; a date the file lacks
     * throws and fails the test.
     */
    private static String sunset(JSONObject file, String date) throws Exception {
        return file.getJSONObject(date).getJSONObject("times").getString("sunset");
    }
}
