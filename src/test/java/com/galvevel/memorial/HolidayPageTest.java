/*
 * Checks the holiday times page in three cases. Inside a holiday season the page joins the order
 * on its own. Outside every season only debug_page brings it, and it reports that it has no
 * holiday data. The server's preview settings can also pick a holiday to show. A second test calls
 * HolidayTimesFragment.prayerSlots directly to check the times used when havdalah is empty.
 */
package com.galvevel.memorial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.BoardHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = BoardHost.SCREEN)
public class HolidayPageTest {

    @Test
    public void theSeasonOrTheServersPreviewBringsThePageElseItHasNoDay() throws Exception {
        TestServer.url();
        // Erev Pesach 2027, a season of holidays.json: the page joins the order by itself.
        String text = shown(launch("2027-04-21T10:00"));
        assertTrue(text, text.contains("ערב פסח\nיום רביעי, י״ד בניסן"));
        // Label and time one newline apart means they are consecutive drawText calls.
        assertTrue(text, text.contains("הדלקת נרות\n18:44"));
        assertTrue(text, text.contains("צאת החג\nיום חמישי, ט״ו בניסן\n19:53"));

        // Outside every season only debug_page holds it, and it has no day to show.
        text = shown(launch("2026-12-16T10:00").putExtra("debug_page", "holiday_times"));
        // Read after the board started: debug_page shows the page without making it visible in the
        // settings.
        assertFalse(DisplaySettingsConfig.isPageVisible("holiday_times"));
        assertTrue(text, text.contains("לא נמצאו נתוני חג"));

        // The server's preview shows the coming Yom Kippur (2027-10-11) with the server's musaf.
        JSONObject synagogue = TestServer.synagogue1();
        // The three preview keys go into displaySettings and are saved before the next start, so
        // that board reads them at launch.
        synagogue.getJSONObject("displaySettings").put("holidayPreviewEnabled", true)
                .put("holidayPreviewType", "yom_kippur").put("holidayPreviewPhase", "yom_tov");
        TestServer.saveSynagogue1(synagogue);
        text = shown(launch("2026-12-16T10:00"));
        assertTrue(text, text.contains("יום כיפור\nיום שני, י׳ בתשרי"));
        assertTrue(text, text.contains("מוסף\n10:30"));
        assertTrue(text, text.contains("צאת הצום\nיום שני, י׳ בתשרי\n18:49"));
    }

    @Test
    public void anEmptyHavdalahFallsBackToTzeitForTheServicesBeforeAndAfterTheExit() throws Exception {
        // fromJson builds the day from a hand-made object with an empty havdalah, so no server or
        // board is involved.
        HolidayCalendar.HolidayDay day = HolidayCalendar.HolidayDay.fromJson(new JSONObject()
                .put("date", "2027-10-11").put("prayerType", "yom_kippur").put("phase", "yom_tov")
                .put("havdalah", ""));
        // Only sunset and tzeit85deg are given, so with havdalah empty the expected rows below
        // rest on these two times alone.
        JSONObject times = new JSONObject().put("sunset", "17:59").put("tzeit85deg", "18:30");
        StringBuilder rows = new StringBuilder();
        // Each slot is a label and a time; joining them with a space and a newline lets one
        // contains check verify all three rows and their order.
        for (String[] row : HolidayTimesFragment.prayerSlots(day, null, times)) {
            rows.append(row[0]).append(' ').append(row[1]).append('\n');
        }
        assertTrue(rows.toString(), rows.toString().contains("מנחה 16:30\nנעילה 18:00\nערבית 18:45"));
    }

    private static Intent launch(String now) {
        return new Intent(Intent.ACTION_MAIN).putExtra("debug_now", now);
    }

    /** The text of the holiday page once the board's settings and the page's work have run. */
    private static String shown(Intent launch) {
        // Each call starts a fresh board for synagogue 1, then advances one second for the
        // settings and the page's work.
        MainActivity main = BoardHost.start(launch, "1");
        BoardHost.advance(1000, null);
        // In the out-of-season case this index comes from the order that debug_page extended at
        // its end.
        int page = DisplaySettingsConfig.getPageOrder().indexOf("holiday_times");
        return DrawnText.of(((BoardFragment) BoardHost.page(main, page)).board);
    }
}
