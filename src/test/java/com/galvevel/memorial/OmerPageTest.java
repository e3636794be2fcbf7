/*
 * Checks the omer page at two times: during the count it shows tonight's number with the vowelled
 * count and sefirah, and outside the count it shows a countdown to the night the count starts.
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
public class OmerPageTest {

    @Test
    public void duringTheCountTonightsDayShowsAndOutsideItTheWaitForTheSixteenthOfNisan() {
        TestServer.url();
        // Saturday 1 May 2027 after sunset: 25 Nisan, the tenth night.
        String text = DrawnText.ofPage("omer_counting", "2027-05-01T21:00");
        // After sunset the page counts the coming day, so an evening time shows that night's
        // number.
        assertTrue(text, text.contains("הלילה סופרים\n"));
        assertTrue(text, text.contains("יום לעומר\n10\n"));
        assertTrue(text, text.contains("עֲשָׂרָה יָמִים"));
        assertTrue(text, text.contains("תִּפְאֶרֶת שֶׁבִּגְבוּרָה"));

        text = DrawnText.ofPage("omer_counting", "2026-12-16T10:00");
        assertTrue(text, text.contains("מתחילים בליל ט״ז בניסן"));
        // The countdown's day count and its wording are checked exactly, so any change in how the
        // days are counted fails here.
        assertTrue(text, text.contains("בעוד 127 ימים, במוצאי יום טוב ראשון של פסח"));
    }
}
