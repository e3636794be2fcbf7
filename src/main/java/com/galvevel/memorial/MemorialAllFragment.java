/*
 * Drives the all-plaques board page: each showing bumps a counter kept in the memorial
 * preferences, and that counter picks which page of plaques gets built. Models are built through
 * compute and applied only while the view exists. The minute tick rebuilds so the week and today
 * markings follow the clock, and a background reload of the memorial data is followed by one more
 * rebuild.
 */
package com.galvevel.memorial;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A grid of every plaque on the wall; the pages cycle with each showing.
 */
public class MemorialAllFragment extends BoardFragment {

    private static final String KEY_SHOWINGS = "memorial_all_showings";

    private int showings;
    private MemorialAllView view;

    @Override String pageId() { return "memorial_all"; }

    @Override BoardView createBoard(Context context) {
        view = new MemorialAllView(context);
        return view;
    }

    @Override void load() {
        showings = prefs().getInt(KEY_SHOWINGS, 0);
        refresh();
    }

    @Override void onShown() {
        // Read, add one and write back, so the next showing lands on the next page. load only
        // reads, so recreating the view keeps the current page.
        showings = prefs().getInt(KEY_SHOWINGS, 0) + 1;
        prefs().edit().putInt(KEY_SHOWINGS, showings).apply();
        refresh();
        background(() -> Memorials.refresh(appContext, false), this::refresh);
    }

    @Override void onMinute() {
        super.onMinute();
        refresh();
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(Memorials.PREFS, Context.MODE_PRIVATE);
    }

    private void refresh() {
        Context context = appContext;
        // Copied into locals so the build uses this call's values. The one-element array carries
        // the built model from the first task to the second.
        int shown = showings;
        MemorialAllView.Model[] built = new MemorialAllView.Model[1];
        compute(() -> built[0] = build(context, shown),
                () -> { if (view != null && built[0] != null) view.setModel(built[0]); });
    }

    /**
     * Pick the page for this showing and its plaques, marking this week's
     * anniversaries and today's.
     */
    static MemorialAllView.Model build(Context context, int showing) {
        MemorialAllView.Model model = new MemorialAllView.Model();
        List<Member> members = Memorials.load(context);

        Map<Member, Memorials.Upcoming> soon = new HashMap<>();
        for (Memorials.Upcoming upcoming : Memorials.upcoming(members, HanukkahCalendar.now(), 7)) {
            soon.put(upcoming.member, upcoming);
        }

        int total = members.size();
        // Ceiling division with a floor of one page. 45 members over 21 per page gives (45 + 20) /
        // 21 = 3 pages, and showing 7 picks page 7 % 3 = 1, plaques 21 to 41. With no members
        // there is one empty page.
        model.pages = Math.max(1, (total + MemorialAllView.PER_PAGE - 1)
                / MemorialAllView.PER_PAGE);
        model.page = showing % model.pages;
        int start = model.page * MemorialAllView.PER_PAGE;
        int end = Math.min(total, start + MemorialAllView.PER_PAGE);

        for (int i = start; i < end; i++) {
            Member member = members.get(i);
            Memorials.Upcoming next = soon.get(member);
            // A member missing from the map stays plain.
            int state = next == null ? MemorialAllView.PLAIN
                    : next.days == 0 ? MemorialAllView.TODAY : MemorialAllView.WEEK;
            model.plaques.add(new MemorialAllView.Plaque(
                    Memorials.displayName(member), Memorials.hebrewDate(member), state));
        }
        return model;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a build finishing after the view is gone is dropped by refresh's null check.
        view = null;
    }
}
