/*
 * Builds the Shabbat board page from DayTimes data and pushes it into a ShabbatView. load
 * refreshes at once, then again after DayTimes.refreshShabbat finishes in the background, and
 * onMinute refreshes every minute. Each refresh runs build off the view and hands the finished
 * model to the view only if it still exists. build maps a DayTimes.Shabbat into the view's plain
 * Model, choosing a fallback heading and a weekday-dependent candle hint.
 */
package com.galvevel.memorial;

import android.content.Context;

import java.util.Calendar;

public class ShabbatTimesFragment extends BoardFragment {
    @Override String pageId() { return "shabbat_times"; }
    private ShabbatView view;

    @Override BoardView createBoard(Context ctx) { return view = new ShabbatView(ctx); }

    @Override void load() {
        refresh();
        background(() -> DayTimes.refreshShabbat(appContext), this::refresh);
    }

    @Override void onMinute() { super.onMinute(); refresh(); }

    private void refresh() {
        Context app = appContext;
        final ShabbatView.Model[] box = new ShabbatView.Model[1];
        // The one-element array carries the model from the build step to the apply step. The null
        // checks skip the update when the view was destroyed in between or no model was produced.
        compute(() -> box[0] = build(app), () -> {
            ShabbatView v = view;
            if (v != null && box[0] != null) v.setModel(box[0]);
        });
    }

    /**
     * Clearing the field is what makes a refresh still in flight see null and drop its result.
     */
    @Override public void onDestroyView() { super.onDestroyView(); view = null; }

    static ShabbatView.Model build(Context ctx) {
        Calendar now = DayTimes.today();
        DayTimes.Shabbat s = DayTimes.shabbat(ctx, now);
        ShabbatView.Model m = new ShabbatView.Model();
        // With no special title, the heading falls back to "שבת, " plus the Saturday's Hebrew
        // date.
        m.special = s.special.isEmpty() ? saturdayDate(s) : s.special;

        m.parsha = s.parsha;
        m.verse = s.verse;
        m.haftarahName = s.haftarahName;
        m.haftarahRef = s.haftarahRef;
        m.candles = s.candles;
        int dow = now.get(Calendar.DAY_OF_WEEK);
        // Friday gives the "today" hint, Saturday the "last night" hint (candles were lit the
        // evening before), and any other day "on Friday".
        m.candlesHint = dow == Calendar.FRIDAY ? "היום" : dow == Calendar.SATURDAY ? "אמש" : "ביום שישי";
        m.exit = s.exit;
        m.rabbeinuTam = s.rabbeinuTam;
        m.eve = new String[][]{ { "מנחה", s.minchaFriday }, { "שקיעה", s.fridaySunset } };
        m.day = new String[][]{ { "שחרית", s.shacharit }, { "מנחה", s.mincha }, { "ערבית", s.maariv } };
        return m;
    }

    /** "שבת, " followed by the Saturday's Hebrew date label without its last word. */
    private static String saturdayDate(DayTimes.Shabbat s) {
        // Cloning keeps the shared s.saturday calendar unchanged. Setting noon makes the label
        // come from mid-day rather than from whatever hour the stored calendar holds.
        Calendar cal = (Calendar) s.saturday.clone();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        String full = HanukkahCalendar.hebrewDateLabel(cal.getTimeInMillis());
        // Only a space after the first character is cut at. A label with no space keeps its full
        // text.
        int sp = full.lastIndexOf(' ');
        return "שבת, " + (sp > 0 ? full.substring(0, sp) : full);
    }
}
