package com.galvevel.memorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Instrumentation;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.BoardHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = BoardHost.SCREEN)
public class SettingsRefreshTest {

    @Test
    public void aNewIntervalRestartsTheRotationAndANewOrderRebuildsThePages() throws Exception {
        TestServer.url();
        MainActivity main = BoardHost.start(new Intent(Intent.ACTION_MAIN)
                .putExtra("debug_now", "2026-12-16T10:00"), "1");
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        // The two settings downloads of the start (init and onResume) run at once; an edit made
        // while they still run would meet their answers. They end first, without app time passing.
        BoardHost.settle(() -> !settingsLoading(), 200);
        BoardHost.advance(10_000 + 3500, null);
        assertEquals(1, pager.getCurrentItem());

        // Resuming refreshes the settings: the old timer would move on 10 s after its last tick,
        // the restarted one 20 s after the refresh (each then waits at most 3 s for the page).
        JSONObject synagogue = TestServer.synagogue1();
        JSONObject settings = synagogue.getJSONObject("displaySettings");
        settings.put("rotationInterval", 20_000);
        TestServer.saveSynagogue1(synagogue);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        BoardHost.advanceUntil(() -> DisplaySettingsConfig.getRotationInterval() == 20_000, 10_000);
        BoardHost.advance(12_000, null);
        assertEquals(1, pager.getCurrentItem());
        BoardHost.advance(13_000, null);
        assertEquals(2, pager.getCurrentItem());

        // The refresh every 5 minutes goes on after the pause; a new order builds new pages.
        RecyclerView.Adapter<?> before = pager.getAdapter();
        settings.put("pageOrder", new JSONArray(List.of("announcements", "memorial", "hanukkah",
                "daily_times", "mishna_daily", "halacha_daily", "shabbat_times", "holiday_times",
                "omer_counting")));
        TestServer.saveSynagogue1(synagogue);
        BoardHost.advance(5 * 60_000, null);
        assertNotSame(before, pager.getAdapter());
        List<String> order = ((MainPagerAdapter) pager.getAdapter()).order();
        assertEquals(DisplaySettingsConfig.getPageOrder(), order);
        assertEquals("announcements", order.get(0));
        assertEquals("announcements", ((BoardFragment) BoardHost.page(main, 0)).pageId());
    }

    /** Whether a thread is still inside DisplaySettingsConfig, as its downloads are. */
    private static boolean settingsLoading() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().equals(DisplaySettingsConfig.class.getName()));
    }
}
