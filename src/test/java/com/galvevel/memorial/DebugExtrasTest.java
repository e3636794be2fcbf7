/*
 * Checks two debug extras together: debug_page keeps the board on one page through rotation ticks,
 * and debug_sample_members makes both memorial pages draw the bundled members.json list instead of
 * the server's.
 */
package com.galvevel.memorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.host.BoardHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = BoardHost.SCREEN)
public class DebugExtrasTest {

    @Test
    public void aHeldPageStaysAndSampleMembersComeFromTheBundledList() {
        TestServer.url();
        // memorial_all is hidden by default: the held page joins the order at its end.
        MainActivity main = BoardHost.start(new Intent().putExtra("debug_now", "2026-12-17T10:00")
                .putExtra("debug_page", "memorial_all").putExtra("debug_sample_members", true), "1");
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        // Two rotation intervals plus the 3.5 s prepare wait would move an unheld board on at
        // least once, so still finding memorial_all shows that the hold works.
        BoardHost.advance(2 * DisplaySettingsConfig.getRotationInterval() + 3500, null);
        List<String> order = DisplaySettingsConfig.getPageOrder();
        // The held page must be the last entry of the order, and the pager's current item must be
        // that same position.
        assertEquals(order.size() - 1, order.indexOf("memorial_all"));
        assertEquals(order.indexOf("memorial_all"), pager.getCurrentItem());

        // members.json, not the server's list (whose יוסף כהן has his yahrzeit today).
        String all = DrawnText.of(((BoardFragment) BoardHost.page(main, pager.getCurrentItem())).board);
        assertTrue(all, all.contains("אברהם כהן בן שרה ז״ל") && all.contains("יוסף מזרחי בן לאה ז״ל"));
        String memorial = DrawnText.of(((BoardFragment) BoardHost.page(main,
                order.indexOf("memorial"))).board);
        assertTrue(memorial, memorial.contains("משה ביטון בן אסתר ז״ל"));
        // The name is checked over both pages' text joined together, so it must be missing from
        // each of them.
        assertFalse(all + memorial, (all + memorial).contains("יוסף כהן"));
    }
}
