package com.galvevel.memorial;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * Adapter for the main ViewPager2 that cycles through different page fragments.
 * Page order comes from DisplaySettingsConfig.
 */
public class MainPagerAdapter extends FragmentStateAdapter {

    // Cached page order - captured at adapter creation so page count is stable
    private List<String> pageOrder;

    public MainPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        // order() returns this same list, and MainActivity compares it against the settings to
        // detect a changed page set.
        pageOrder = DisplaySettingsConfig.getPageOrder();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // An out-of-range position yields a memorial page instead of throwing.
        if (position < 0 || position >= pageOrder.size()) {
            return new MemorialFragment();
        }
        
        String pageType = pageOrder.get(position);
        switch (pageType) {
            case "memorial":
                return new MemorialFragment();
            case "memorial_all":
                return new MemorialAllFragment();
            case "holiday_times":
                return new HolidayTimesFragment();
            case "omer_counting":
                return new OmerCountingFragment();
            case "announcements":
                return new AnnouncementsFragment();
            case "mishna_daily":
                return new MishnaDailyFragment();
            case "halacha_daily":
                return new HalachaDailyFragment();
            case "hanukkah":
                return new HanukkahFragment();
            case "daily_times":
                return new DailyTimesFragment();
            case "shabbat_times":
                return new ShabbatTimesFragment();
            // An unrecognised page type still produces a page, so the count and positions stay
            // consistent.
            default:
                // Fallback for any unknown page type
                return new MemorialFragment();
        }
    }

    /** The page set this adapter was built from. */
    List<String> order() {
        return pageOrder;
    }

    @Override
    public int getItemCount() {
        return pageOrder.size();
    }
}
