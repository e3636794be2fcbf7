/*
 * Renders the shabbat_times page at a fixed moment and checks the lines it draws: the week's
 * parsha, its haftarah and Friday's candle lighting, and the special haftarah of Shabbat Chanukah.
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
public class ShabbatPageTest {

    @Test
    public void theWeeksParshaHaftarahAndCandleLightingShow() {
        TestServer.url();
        // Wednesday before Shabbat Vayigash; Friday 2026-12-18's sunset in times-database.json
        // is 16:36, and Haifa lights 30 minutes before.
        String text = DrawnText.ofPage("shabbat_times", "2026-12-16T10:00");
        // The whole drawn text is the failure message, so a mismatch shows what the page drew.
        assertTrue(text, text.contains("פרשת ויגש\nויגש אליו יהודה"));
        assertTrue(text, text.contains("הפטרה\nואתה בן אדם קח לך\nיחזקאל לז:טו-כח"));
        // 16:36 sunset minus 30 minutes gives 16:06.
        assertTrue(text, text.contains("הדלקת נרות\nביום שישי\n16:06"));

        // Shabbat Chanukah (2026-12-05) reads its own haftarah.
        text = DrawnText.ofPage("shabbat_times", "2026-12-02T10:00");
        assertTrue(text, text.contains("שבת חנוכה"));
        assertTrue(text, text.contains("הפטרה\nרני ושמחי\nזכריה ב:יד-ד:ז"));
    }
}
