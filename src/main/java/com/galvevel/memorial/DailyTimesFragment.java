/*
 * Shows the current day's list of zmanim, a few named times pulled out on their own, the day's
 * prayers, and the next prayer as a highlighted entry. load draws at once and draws again after
 * DayTimes.refreshWeekday finishes in the background, and onMinute redraws every minute. Each
 * redraw builds the model inside compute and hands it to the view in the second callback.
 */
package com.galvevel.memorial;

import android.content.Context;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * The day's zmanim and prayer times for the city in use.
 */
public class DailyTimesFragment extends BoardFragment {

    /**
     * Pairs of display label and key into the day's zmanim JSON; the array order is the row order,
     * and a key with no value for the day drops its row.
     */
    private static final String[][] ZMANIM = {
            {"עלות השחר", "alotHaShachar"},
            {"טלית ותפילין", "misheyakir"},
            {"הנץ החמה", "sunrise"},
            {"סוף ק״ש מג״א", "sofZmanShmaMGA"},
            {"סוף ק״ש גר״א", "sofZmanShma"},
            {"סוף תפילה גר״א", "sofZmanTfilla"},
            {"חצות היום", "chatzot"},
            {"מנחה גדולה", "minchaGedola"},
            {"מנחה קטנה", "minchaKetana"},
            {"פלג המנחה", "plagHaMincha"},
            {"שקיעה", "sunset"},
            {"צאת הכוכבים", "tzeit42min"},
    };

    private DailyTimesView view;

    @Override
    String pageId() {
        return "daily_times";
    }

    @Override
    BoardView createBoard(Context context) {
        view = new DailyTimesView(context);
        return view;
    }

    @Override
    void load() {
        refresh();
        // The page is rebuilt a second time once DayTimes.refreshWeekday has run off the main
        // path.
        background(() -> DayTimes.refreshWeekday(appContext), this::refresh);
    }

    @Override
    void onMinute() {
        super.onMinute();
        refresh();
    }

    private void refresh() {
        Context context = appContext;
        // A one-element array lets the compute step hand its result to the second callback,
        // because a lambda cannot assign a local variable.
        DailyTimesView.Model[] holder = new DailyTimesView.Model[1];
        compute(() -> holder[0] = build(context),
                () -> {
                    // The view may be gone by the time the result arrives, because onDestroyView
                    // sets it to null.
                    if (view != null && holder[0] != null) {
                        view.setModel(holder[0]);
                    }
                });
    }

    static DailyTimesView.Model build(Context context) {
        DailyTimesView.Model model = new DailyTimesView.Model();
        Calendar now = DayTimes.today();
        JSONObject zmanim = DayTimes.zmanim(context, now);
        for (String[] pair : ZMANIM) {
            String value = DayTimes.zman(zmanim, pair[1]);
            if (!value.isEmpty()) {
                model.zmanim.add(new String[]{pair[0], value});
            }
        }
        model.alot = DayTimes.zman(zmanim, "alotHaShachar");
        model.sunrise = DayTimes.zman(zmanim, "sunrise");
        model.chatzot = DayTimes.zman(zmanim, "chatzot");
        model.sunset = DayTimes.zman(zmanim, "sunset");
        model.tzeit = DayTimes.zman(zmanim, "tzeit42min");
        model.prayers.addAll(DayTimes.prayersOn(context, now));

        // Uses the current moment from HanukkahCalendar.now rather than the day's calendar; the
        // next prayer can fall tomorrow, which heroTomorrow carries to the view.
        DayTimes.Prayer next = DayTimes.nextPrayer(context, HanukkahCalendar.now());
        if (next != null) {
            model.heroLabel = next.label;
            model.heroTime = next.time;
            model.heroTomorrow = next.tomorrow;
        }
        return model;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    @Override
    boolean showNextInBar() {
        return false;
    }
}
