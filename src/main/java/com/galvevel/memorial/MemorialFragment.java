package com.galvevel.memorial;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvevel.memorial.MemorialView.Model;
import com.galvevel.memorial.MemorialView.Plate;
import com.galvevel.memorial.Memorials.Upcoming;

import java.util.ArrayList;
import java.util.List;

/**
 * The memorial view (member yahrzeits). Each display refreshes from the cache at once
 * and again after a background update.
 *
 * Up to five plates fit on one page; from six on they are split into pages of up to
 * seven, and the page shown rotates with each display. Upcoming yahrzeits of the month
 * come first, then those already past.
 */
public class MemorialFragment extends BoardFragment {

    private static final String KEY_SHOWINGS = "memorial_showings";

    private int showings;
    private MemorialView view;

    @Override
    String pageId() { return "memorial"; }

    @Override
    BoardView createBoard(Context ctx) {
        view = new MemorialView(ctx);
        return view;
    }

    @Override
    void load() {
        showings = prefs().getInt(KEY_SHOWINGS, 0);
        refresh();   // immediately from the cache; afterwards again after a background update
        background(() -> Memorials.refresh(appContext, true), this::refresh);
    }

    @Override
    void onShown() {
        // The count is persisted, so the page and hero rotation carry on across restarts instead
        // of resetting to the first entry.
        showings = prefs().getInt(KEY_SHOWINGS, 0) + 1;
        prefs().edit().putInt(KEY_SHOWINGS, showings).apply();
        refresh();   // immediately from the cache on the turn, without waiting for the update
        background(() -> Memorials.refresh(appContext, false), this::refresh);
    }

    @Override
    void onMinute() {
        super.onMinute();
        refresh();   // the date may have changed
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(Memorials.PREFS, Context.MODE_PRIVATE);
    }

    private void refresh() {
        Context ctx = appContext;
        // Snapshot the context and showing count so the background computation works on the values
        // from when it was scheduled.
        int sn = showings;
        // One-element array, because the lambda can only assign through an effectively final
        // holder.
        Model[] out = new Model[1];
        compute(() -> out[0] = build(ctx, sn), () -> {
            // The view is cleared in onDestroyView, so a result that arrives after that is
            // dropped.
            if (view != null && out[0] != null) view.setModel(out[0]);
        });
    }

    /** Selects members and splits them into pages; the page is picked by the showing count. */
    static Model build(Context ctx, int showings) {
        Model m = new Model();
        List<Member> all = Memorials.load(ctx);
        long today = HanukkahCalendar.now();
        if (all.isEmpty()) {
            m.empty = true;
            m.subtitle = "לזכר יקירי הקהילה";
            return m;
        }

        List<Upcoming> month = Memorials.upcoming(all, today, 35);   // the next 35 days

        // yahrzeit hero: today's yahrzeits in rotation by showing; otherwise the nearest upcoming one.
        List<Upcoming> todayList = new ArrayList<>();
        for (Upcoming x : month) if (x.days == 0) todayList.add(x);
        Upcoming hero = null;
        if (!todayList.isEmpty()) {
            // Each display moves on to the next of today's yahrzeits.
            hero = todayList.get(showings % todayList.size());
            m.heroLabel = "היום יום השנה";
        } else if (!month.isEmpty()) {
            hero = month.get(0);   // chronologically closest
            m.heroLabel = hero.days < 7 ? "יום השנה " + when(hero) : "יום השנה הקרוב";
        }
        if (hero != null) {
            m.heroName = Memorials.displayName(hero.member);
            m.heroDate = hero.date;
        }

        // The Hebrew month window: the month span, reaching at least six days ahead.
        String monthName = Memorials.monthName(today);
        int[] span = Memorials.monthSpan(today);
        List<Upcoming> ups = new ArrayList<>();
        List<Upcoming> downs = new ArrayList<>();
        boolean spillover = false;   // some entries fall after the end of the month
        // The window ends at the month end or six days ahead, whichever is later, so entries from
        // early next month still show near the month's close.
        for (Upcoming x : Memorials.between(all, today, span[0], Math.max(span[1], 6))) {
            // The hero is already shown large, so it gets no plate.
            if (hero != null && x.member == hero.member) continue;
            (x.days >= 0 ? ups : downs).add(x);
            // An entry past the month end makes the subtitle add the coming week.
            if (x.days > span[1]) spillover = true;
        }

        List<Plate> plates = new ArrayList<>();
        for (Upcoming x : ups) plates.add(new Plate(Memorials.displayName(x.member), dayLabel(x)));
        for (Upcoming x : downs) plates.add(new Plate(Memorials.displayName(x.member), x.date));

        boolean heroInWindow = hero != null && hero.days <= Math.max(span[1], 6);
        if (plates.isEmpty() && !heroInWindow) {
            // No one has a yahrzeit this month and no hero nearby: fall back to all upcoming ones
            for (Upcoming x : month) if (x != hero) plates.add(new Plate(Memorials.displayName(x.member), dayLabel(x)));
            m.subtitle = plates.isEmpty() && hero == null ? "לזכר יקירי הקהילה" : "ימי השנה בחודש הקרוב";
            if (plates.isEmpty()) {   // still no one - list all members with their Hebrew date
                for (Member mm : all) {
                    if (hero != null && mm == hero.member) continue;
                    plates.add(new Plate(Memorials.displayName(mm), Memorials.hebrewDate(mm)));
                }
            }
        } else {
            m.subtitle = "ימי השנה בחודש " + monthName + (spillover ? " ובשבוע הקרוב" : "");
        }

        // Pages: up to five fit on one page; from six on, up to seven per page.
        int perPage = plates.size() <= 5 ? 5 : 7;
        // Ceiling division: 6 or 7 plates give one page, 8 give two.
        m.pages = Math.max(1, (plates.size() + perPage - 1) / perPage);
        // On several pages the plates are distributed equally (e.g. 8 plates - 2 pages of four).
        int slots = Math.max(1, (plates.size() + m.pages - 1) / m.pages);
        // A single page keeps the full 5 or 7 slot layout even when fewer plates fill it.
        m.slots = m.pages > 1 ? slots : perPage;
        m.page = showings % m.pages;
        // Page 1 of 8 plates takes indices 4 to 7; the last page may hold fewer.
        for (int i = m.page * slots; i < Math.min(plates.size(), m.page * slots + slots); i++) m.plates.add(plates.get(i));
        return m;
    }

    private static String when(Upcoming x) {
        if (x.days == 1) return "מחר";
        if (x.weekday == 7) return "בשבת";
        return "ב" + Board.WEEKDAYS[x.weekday];
    }

    /** Date label on a plate: "today", or the weekday and the date. */
    static String dayLabel(Upcoming x) {
        return x.days == 0 ? "היום" : (x.weekday == 7 ? "שבת" : Board.WEEKDAYS[x.weekday]) + ", " + x.date;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }
}
