/*
 * Renders the two study pages at fixed dates and checks which data entry each one draws.
 */
package com.galvevel.memorial;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.BoardHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = BoardHost.SCREEN)
public class StudyPagesTest {

    @Test
    public void theMishnaPageShowsTheDaysEntryElseTheLatestEarlierElseTheEarliest() {
        TestServer.url();
        // mishna-daily.json: 2026-12-10 (mishna 1), 12-14 (2), 12-16 (3), 12-21 (4), 12-28 (5).
        String text = DrawnText.ofPage("mishna_daily", "2026-12-14T10:00");
        assertTrue(text, text.contains("מסכת ברכות, פרק א׳, משנה ב׳"));
        // 12-18 has no entry; the latest earlier one is 12-16, mishna 3.
        text = DrawnText.ofPage("mishna_daily", "2026-12-18T10:00");
        assertTrue(text, text.contains("מסכת ברכות, פרק א׳, משנה ג׳"));
        // 12-01 precedes every entry, so the earliest, 12-10 (mishna 1), is shown.
        text = DrawnText.ofPage("mishna_daily", "2026-12-01T10:00");
        assertTrue(text, text.contains("מסכת ברכות, פרק א׳, משנה א׳"));
    }

    @Test
    public void theHalachaPageShowsTheDaysEntry() {
        TestServer.url();
        // halacha-daily.json: 2026-12-15 is part 2 of chapter 1's four.
        String text = DrawnText.ofPage("halacha_daily", "2026-12-15T10:00");
        // Chapter 1 and its part-2-of-4 line both come from the 12-15 entry.
        assertTrue(text, text.contains("קיצור שלחן ערוך, סימן א׳"));
        assertTrue(text, text.contains("חלק 2 מתוך 4"));
    }
}
