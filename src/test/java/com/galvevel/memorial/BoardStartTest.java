/*
 * Starts synagogue 1's board and checks that page 0 is the first entry of the configured order and
 * is resumed, then that one rotation later the pager shows the second entry.
 */
package com.galvevel.memorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.BoardHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = BoardHost.SCREEN)
public class BoardStartTest {

    @Test
    public void theFirstPageShowsAndTheRotationMovesOn() {
        TestServer.url();
        MainActivity main = BoardHost.start(new Intent(Intent.ACTION_MAIN), "1");
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        // One second lets the start-up work run before the pager and the first fragment are
        // checked.
        BoardHost.advance(1000, null);
        assertEquals(0, pager.getCurrentItem());
        String first = DisplaySettingsConfig.getPageOrder().get(0);
        BoardFragment page = (BoardFragment) BoardHost.page(main, 0);
        assertEquals(first, page.pageId());
        assertTrue(page.isResumed());

        // The tick, then at most the 3 s wait for the page to prepare.
        BoardHost.advance(DisplaySettingsConfig.getRotationInterval() + 3500, null);
        assertEquals(1, pager.getCurrentItem());
        // The fragment at position 1 must carry the order's second id, so the pager follows
        // getPageOrder.
        assertEquals(DisplaySettingsConfig.getPageOrder().get(1),
                ((BoardFragment) BoardHost.page(main, 1)).pageId());
    }
}
