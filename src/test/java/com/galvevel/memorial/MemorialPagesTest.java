package com.galvevel.memorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

import stubs.host.BoardHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = BoardHost.SCREEN)
public class MemorialPagesTest {

    @Test
    public void todaysYahrzeitLeadsTheMonthAndTheFlamesGoOutWithTheLastMembers() throws Exception {
        TestServer.url();
        BoardFragment page = DrawnText.held("memorial", new Intent().putExtra("debug_now", "2026-12-17T10:00"));
        String text = DrawnText.of(page.board);
        assertTrue(text, text.contains("היום יום השנה\nיוסף כהן בן שרה ז״ל\nז׳ בטבת"));
        assertTrue(text, text.contains("ימי השנה בחודש טבת"));
        assertTrue(text, text.contains("רחל לוי בת מרים ע״ה") && text.contains("יום ראשון, כ״ד בטבת"));
        assertTrue(text, text.contains("משה דהן בן רבקה ז״ל") && text.contains("ג׳ בטבת"));
        // candles is private in MemorialView, so the test opens it by reflection; its length is
        // the number of flames the board draws.
        Field candles = MemorialView.class.getDeclaredField("candles");
        candles.setAccessible(true);
        // Six flames for the sample day; after the list empties, the same field must have length
        // zero.
        assertEquals(6, ((float[]) candles.get(page.board)).length);

        // The server's list empties.
        TestServer.saveSynagogue1(TestServer.synagogue1().put("members", new JSONArray()));
        // The forced fetch a page makes when it loads (the paced one waits 30 real minutes),
        // then the page's minute tick reads the cache again.
        Memorials.refresh(page.getContext(), true);
        // The 61 s advance passes one minute tick, which rereads the cache that the forced fetch
        // has just filled.
        BoardHost.advance(61000, null);
        text = DrawnText.of(page.board);
        assertTrue(text, text.contains("עדיין לא נוספו שמות ללוח"));
        assertFalse(text, text.contains("רחל לוי"));
        assertEquals(0, ((float[]) candles.get(page.board)).length);
    }

    @Test
    public void datesReadWithGershayimAndInALeapYearAdarIIIsRememberedInAdarIIAndAdarIInAdarI() {
        TestServer.url();
        // 3 Adar II 5787: the bundled members hold one who died on "ג אדר ב".
        String text = DrawnText.of(DrawnText.held("memorial", new Intent()
                .putExtra("debug_now", "2027-03-12T10:00").putExtra("debug_sample_members", true)).board);
        assertTrue(text, text.contains("היום יום השנה\nיוסף מזרחי בן לאה ז״ל\nג׳ באדר ב׳"));

        // Only the name and the death date string are set; the other two fields stay empty.
        Member first = new Member("א", "ג אדר א", "", "");
        Member second = new Member("ב", "ג אדר ב", "", "");
        // Built in Asia/Jerusalem, so the instant falls on the Israel day that adarI3 names.
        long adarI3 = ZonedDateTime.of(2027, 2, 10, 10, 0, 0, 0, ZoneId.of("Asia/Jerusalem"))
                .toInstant().toEpochMilli();
        List<Memorials.Upcoming> today = Memorials.upcoming(Arrays.asList(first, second), adarI3, 1);
        assertEquals(1, today.size());
        assertEquals(first, today.get(0).member);
        assertEquals("ג׳ באדר א׳", today.get(0).date);

        // hebrewDate gives the gershayim form with ב before the month, whether the stored day used
        // ״ or a plain ASCII double quote.
        assertEquals("י״א בטבת", Memorials.hebrewDate(new Member("ג", "י״א טבת", "", "")));
        assertEquals("כ״ו בטבת", Memorials.hebrewDate(new Member("ד", "כ\"ו טבת", "", "")));
        // Nisan follows Adar of a common year.
        assertTrue(HebrewDateUtils.isInComingWeek(new HebrewDateUtils.HebrewDate(2, 1),
                new HebrewDateUtils.HebrewDate(27, 12)));
    }

    @Test
    public void theWholeWallPagesByTwentyOneAndTodaysPlaqueGlows() {
        TestServer.url();
        // 30 sample members, 6 Tevet: the first showing turns to page 2, the next to page 1.
        BoardFragment page = DrawnText.held("memorial_all", new Intent().putExtra("debug_now", "2026-12-16T10:00")
                .putExtra("debug_sample_members", true).putExtra("debug_sample_count", 30));
        String text = DrawnText.of(page.board);
        assertTrue(text, text.contains("עמוד 2 מתוך 2"));
        // Each name is drawn twice, as the plaque check below shows, so the count of " בן "/" בת "
        // separators is twice the members on the page: 9 on page 2 here, 21 on page 1, 30 in all.
        assertEquals(9 * 2, text.split(" (בן|בת) ").length - 1);

        // Preparing the page again turns the wall to its next page, which wraps from page 2 back
        // to page 1.
        page.prepareToShow(1920, 1080, () -> { });
        BoardHost.advance(1000, null);
        text = DrawnText.of(page.board);
        assertTrue(text, text.contains("עמוד 1 מתוך 2"));
        assertEquals(21 * 2, text.split(" (בן|בת) ").length - 1);
        // Today's plaque (רחל לוי, ו טבת) says "today" in place of its date.
        assertTrue(text, text.contains("רחל לוי בת מרים ע״ה\nרחל לוי בת מרים ע״ה\nהיום\n"));
    }
}
