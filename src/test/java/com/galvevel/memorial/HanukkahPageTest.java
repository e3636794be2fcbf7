package com.galvevel.memorial;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.FrameLayout;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.BoardHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = BoardHost.SCREEN)
public class HanukkahPageTest {

    // Hanukkah 5787 begins on Friday evening, 4 December 2026; synagogue 1 is in Haifa.

    @Test
    public void theNightsLightsBurnWithTheNextLightingUntilTonightsIsLit() {
        TestServer.url();
        HanukkahView menorah = show("2026-12-06T12:00");
        assertLights(2, true, menorah);
        assertEquals("נר שני של חנוכה\nהדלקה, יום ראשון\n16:33\n", DrawnText.of(menorah));

        // After Sunday's lighting the minute tick shows the third light, and no time tonight.
        HanukkahCalendar.debugNowMillis += 6 * 3600_000L;
        BoardHost.advance(61_000, null);
        assertLights(3, true, menorah);
        assertEquals("נר שלישי של חנוכה\n", DrawnText.of(menorah));
    }

    @Test
    public void theCountdownGivesTheFirstLightingAndOutOfSeasonOnlyTheGreeting() {
        TestServer.url();
        // Friday's lighting is half an hour before sunset.
        HanukkahView menorah = show("2026-12-02T10:00");
        assertLights(0, false, menorah);
        assertEquals("חנוכה מתחיל בעוד יומיים\nהדלקה, יום שישי\n16:03\n", DrawnText.of(menorah));

        // Out of season the order leaves the page out, and debug_page puts it at the end.
        menorah = show("2026-12-16T10:00");
        assertEquals(DisplaySettingsConfig.getPageOrder().size() - 1,
                DisplaySettingsConfig.getPageOrder().indexOf("hanukkah"));
        assertLights(0, false, menorah);
        assertEquals("חג אורים שמח\n", DrawnText.of(menorah));
    }

    /** The menorah of the Hanukkah page that the board holds at the given time. */
    private static HanukkahView show(String now) {
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .putExtra("debug_now", now).putExtra("debug_page", "hanukkah");
        MainActivity main = BoardHost.start(launch, "1");
        BoardHost.advance(1000, null);
        int position = DisplaySettingsConfig.getPageOrder().indexOf("hanukkah");
        assertEquals(position, ((ViewPager2) main.findViewById(R.id.view_pager)).getCurrentItem());
        FrameLayout root = (FrameLayout) BoardHost.page(main, position).getView();
        return (HanukkahView) root.getChildAt(1);
    }

    private static void assertLights(int candles, boolean burning, HanukkahView menorah) {
        // The view keeps its scene in private fields.
        assertEquals(candles, (int) ReflectionHelpers.getField(menorah, "candles"));
        assertEquals(burning, ReflectionHelpers.getField(menorah, "burning"));
    }
}
