/*
 * Checks that the announcements page shows dated items only within their Israel-day range, and
 * that a later showing picks up a changed list from the server. The test edits synagogue 1's saved
 * data, holds the page through DrawnText.held, and reads the drawn text, where each line is a
 * separate drawText call.
 */
package com.galvevel.memorial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.BoardHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = BoardHost.SCREEN)
public class AnnouncementsPageTest {

    @Test
    public void datedItemsShowFromTheirFirstToTheirLastIsraelDayAndNoneLeavesANote() throws Exception {
        TestServer.url();
        JSONObject data = TestServer.synagogue1();
        // The sample holds one item that ended on 2026-12-12; this one ends today.
        data.getJSONArray("announcements").put(new JSONObject()
                .put("title", "אסיפת הקהל").put("message", "הערב").put("endDate", "2026-12-15"));
        // The edited data is saved before the board starts, so the first showing already reads the
        // added item.
        TestServer.saveSynagogue1(data);

        // Half past midnight in Israel: "קידוש בשבת" starts at 2026-12-14T22:00Z, this Israel day.
        BoardFragment page = DrawnText.held("announcements",
                new Intent().putExtra("debug_now", "2026-12-15T00:30"));
        String text = DrawnText.of(page.board);
        assertTrue(text, text.contains("שיעור תורה") && text.contains("קידוש בשבת"));
        assertTrue(text, text.contains("אסיפת הקהל"));
        assertFalse(text, text.contains("מסיבת חנוכה"));

        // The next showing fetches the list again.
        TestServer.saveSynagogue1(data.put("announcements", new JSONArray()));
        // prepareToShow with a no-op callback stands in for the next showing, and the 3 s advance
        // gives its fetch and redraw time before the text is read again.
        page.prepareToShow(1920, 1080, () -> { });
        BoardHost.advance(3000, null);
        text = DrawnText.of(page.board);
        // With the list emptied, the page draws its empty-state line instead of the items, and the
        // old items must be gone, so an earlier list is not kept.
        assertTrue(text, text.contains("אין הודעות כרגע"));
        assertFalse(text, text.contains("שיעור תורה"));
    }
}
