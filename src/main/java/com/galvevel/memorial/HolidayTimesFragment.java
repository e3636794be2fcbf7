package com.galvevel.memorial;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Yom Tov / Chol HaMoed times - own page. Horizontal day columns with service names
 * (shacharit, mincha, maariv). Saved overrides are honoured first; slots derived from
 * havdalah / candle lighting / sunset fill any gaps.
 */
public class HolidayTimesFragment extends BoardFragment {

    private static final String TAG = "HolidayTimesFragment";
    private static final String KEY = "holiday_configs";
    private static final String PREFS = "HolidayPrayerPrefs";

    private HolidayView view;

    @Override String pageId() { return "holiday_times"; }

    @Override BoardView createBoard(Context c) {
        view = new HolidayView(c);
        return view;
    }

    @Override void load() {
        // The cached model is shown right away and rebuilt again once the fetch finishes.
        refresh();                     // show whatever is cached immediately
        background(() -> {
            JSONObject response = DayTimes.fetch(appContext, "/api/public/prayer-times/holiday");
            // Only a response that carries "configs" replaces the cache, so a failed fetch keeps
            // the old settings.
            if (response != null && response.optJSONObject("configs") != null) {
                DayTimes.writeJson(appContext, PREFS, KEY, response.optJSONObject("configs"));
            }
        }, this::refresh);
    }

    @Override void onMinute() {
        super.onMinute();
        // The page rebuilds only at minute 0 of the day, not on every tick.
        if (DayTimes.nowMinutes() == 0) refresh();   // rebuild at midnight so the columns follow the new day
    }

    @Override void onShown() { refresh(); }          // rebuild when returning to this page

    private void refresh() {
        // appContext is captured here before the work is handed to compute.
        Context c = appContext;
        // The one-element array carries the model from the build step to the apply step.
        HolidayView.Model[] out = new HolidayView.Model[1];
        compute(() -> out[0] = build(c),
                () -> { if (view != null && out[0] != null) view.setModel(out[0]); });
    }

    // ---------------- model ----------------

    static HolidayView.Model build(Context c) {
        HolidayView.Model m = new HolidayView.Model();
        boolean preview = DisplaySettingsConfig.isHolidayPreviewEnabled();
        HolidayCalendar.HolidayDay lead = preview
                ? HolidayCalendar.getPreviewDay(c) : HolidayCalendar.getDayForToday(c);
        m.preview = preview;

        // With no holiday day found, a placeholder model with an empty-state message is returned
        // and no columns.
        if (lead == null) {
            m.title = "חגים ומועדים";
            m.subtitle = "";
            m.date = HanukkahCalendar.hebrewDateLabel(HanukkahCalendar.now());
            m.empty = "לא נמצאו נתוני חג";
            return m;
        }

        JSONObject overrides = mergeWithDefaults(DayTimes.readJson(c, PREFS, KEY));

        // Columns: the lead day plus up to two following consecutive days that continue its run.
        List<HolidayCalendar.HolidayDay> season = HolidayCalendar.seasonDays(c, lead.date);
        // The last matching index is kept. If the lead's date is not in the season, this stays 0
        // and the consecutive check limits the run.
        int anchorIdx = 0;
        for (int i = 0; i < season.size(); i++)
            if (season.get(i).date.equals(lead.date)) anchorIdx = i;
        List<HolidayCalendar.HolidayDay> days = new ArrayList<>();
        days.add(lead);
        // The loop stops at three day columns. A trailing exit column is added only when fewer
        // than three were taken.
        for (int i = anchorIdx + 1; i < season.size() && days.size() < 3; i++) {
            HolidayCalendar.HolidayDay last = days.get(days.size() - 1);
            HolidayCalendar.HolidayDay next = season.get(i);
            if (!consecutive(last.date, next.date)) break;      // gap -> the run ends
            // A day with candle lighting hands off into a following Yom Tov; otherwise the run
            // continues only within Yom Tov or within Chol HaMoed.
            boolean erevHandoff = last.candleLighting != null && !last.candleLighting.isEmpty()
                    && isYomTov(next);
            if (erevHandoff
                    || (isYomTov(last) && isYomTov(next))
                    || (isCholHamoed(last) && isCholHamoed(next))) days.add(next);
            else break;
        }
        HolidayCalendar.HolidayDay exitDay = days.get(days.size() - 1);
        int exitIdx = season.indexOf(exitDay);
        // indexOf compares by equals(). Matching by date covers a lead that is a separate instance
        // from the season entry.
        if (exitIdx < 0) {                       // not the same instance - fall back to matching by date
            for (int i = 0; i < season.size(); i++)
                if (season.get(i).date.equals(exitDay.date)) exitIdx = i;
        }
        // afterExit is null when the exit day is last in the season, is not found, or is followed
        // by a gap.
        HolidayCalendar.HolidayDay afterExit =
                exitIdx >= 0 && exitIdx + 1 < season.size()
                        && consecutive(exitDay.date, season.get(exitIdx + 1).date)
                ? season.get(exitIdx + 1) : null;
        // The run exits on its last day when that day is Yom Tov with a havdalah time and no
        // further Yom Tov day follows.
        boolean needsExitCol = isYomTov(exitDay) && exitDay.havdalah != null
                && !exitDay.havdalah.isEmpty()
                && (afterExit == null || !isYomTov(afterExit));
        // With room left the exit gets its own trailing column; otherwise the last day's
        // column carries it as a final row.
        boolean movedExit = needsExitCol && days.size() < 3;

        for (HolidayCalendar.HolidayDay d : days) {
            HolidayView.Column col = new HolidayView.Column();
            col.title = columnTitle(d);
            col.hint = dayHint(d.date);

            JSONObject times = timesFor(c, d.date);
            // A Yom Tov day shows candle lighting only when Yom Tov continues the next day.
            if (d.candleLighting != null && !d.candleLighting.isEmpty()
                    && (!isYomTov(d) || nextIsYomTov(season, d))) {
                col.rows.add(new HolidayView.Row("הדלקת נרות", DayTimes.hhmm(d.candleLighting), true));
            }
            for (String[] slot : prayerSlots(d, overrides, times)) {
                col.rows.add(new HolidayView.Row(slot[0], slot[1], false));
            }
            // Candle lighting is sorted together with the prayer slots. The exit row is added
            // after the sort, so it always stays last.
            Collections.sort(col.rows, (a, b) ->
                    Integer.compare(DayTimes.minutes(a.time), DayTimes.minutes(b.time)));
            // The exit becomes a final row only when it needs showing and there was no room for a
            // separate column.
            if (d == exitDay && needsExitCol && !movedExit) {
                col.rows.add(new HolidayView.Row("yom_kippur".equals(d.prayerType) ? "צאת הצום" : "הבדלה",
                        DayTimes.hhmm(d.havdalah), false));
            }
            m.columns.add(col);
        }

        if (movedExit) {
            HolidayView.Column exit = new HolidayView.Column();
            exit.exit = true;
            exit.title = "yom_kippur".equals(exitDay.prayerType) ? "צאת הצום" : "צאת החג";
            exit.hint = dayHint(exitDay.date);
            exit.exitTime = DayTimes.hhmm(exitDay.havdalah);
            exit.note = exitNote(exitDay, afterExit);
            m.columns.add(exit);
        }

        m.title = holidayTitle(lead);
        m.subtitle = holidayEpithet(lead);
        long leadMs = noonMillis(lead.date);
        m.date = HanukkahCalendar.hebrewDateLabel(leadMs);
        // If the Hebrew day can't be read, day 15 is used, which draws a full moon that is not
        // waning.
        int dayOfMonth = 15;
        int[] hd = DayTimes.hebrewDay(leadMs);
        if (hd != null && hd.length > 2) dayOfMonth = hd[2];
        // Illumination follows a cosine over a 29.53-day month. Day 15 gives about 0.999, day 8
        // about 0.57, and day 1 about 0.01.
        double lit = (1.0 - Math.cos(2 * Math.PI * dayOfMonth / 29.53)) / 2.0;
        // The floor of 0.12 keeps the crescent visible in the first days of the month.
        m.moon = (float) Math.max(0.12, lit);
        m.waning = dayOfMonth > 15;
        return m;
    }

    private static boolean isYomTov(HolidayCalendar.HolidayDay d) { return "yom_tov".equals(d.phase); }
    private static boolean isCholHamoed(HolidayCalendar.HolidayDay d) {
        return "chol_hamoed".equals(d.phase);
    }
    private static boolean nextIsYomTov(List<HolidayCalendar.HolidayDay> season,
                                        HolidayCalendar.HolidayDay d) {
        for (int i = 0; i + 1 < season.size(); i++)
            if (season.get(i).date.equals(d.date))
                return consecutive(d.date, season.get(i + 1).date)
                        && isYomTov(season.get(i + 1));
        return false;
    }

    private static boolean consecutive(String a, String b) {
        Calendar c = calendar(a);
        // An unparseable date never counts as consecutive, so it ends the run.
        if (c == null) return false;
        c.add(Calendar.DATE, 1);
        return DayTimes.dateKey(c).equals(b);
    }

    private static Calendar calendar(String dateKey) {
        try {
            // The key is read as year-month-day. Calendar months are zero-based, hence the -1. Any
            // null or malformed key ends in the catch and returns null.
            String[] parts = dateKey.split("-");
            Calendar c = DayTimes.today();
            // The time is pinned to noon, well away from midnight, so the date of the millis is
            // not shifted by hour changes.
            c.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                    Integer.parseInt(parts[2]), 12, 0, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c;
        } catch (Exception e) { return null; }
    }

    private static long noonMillis(String dateKey) {
        Calendar c = calendar(dateKey);
        // An unparseable key falls back to the current time.
        return c != null ? c.getTimeInMillis() : HanukkahCalendar.now();
    }

    private static JSONObject timesFor(Context c, String dateKey) {
        Calendar cal = calendar(dateKey);
        return cal != null ? DayTimes.zmanim(c, cal) : null;
    }

    private static String dayHint(String dateKey) {
        Calendar cal = calendar(dateKey);
        if (cal == null) return "";
        String hebrew = HanukkahCalendar.hebrewDateLabel(cal.getTimeInMillis());
        int last = hebrew.lastIndexOf(' ');
        // Everything before the last space of the Hebrew date label is kept.
        String hebrewDay = last > 0 ? hebrew.substring(0, last) : hebrew;
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so WEEKDAYS is indexed from 1.
        return Board.WEEKDAYS[cal.get(Calendar.DAY_OF_WEEK)] + ", " + hebrewDay;
    }

    /** "ראש השנה" / "יום כיפור" / "סוכות" / "שמיני עצרת" - known chagim as their common
     *  names, anything else the feed's cleaned display name. */
    static String holidayTitle(HolidayCalendar.HolidayDay lead) {
        String type = lead.prayerType == null ? "" : lead.prayerType;
        if (type.startsWith("rosh_hashanah")) return "ראש השנה";
        if (type.startsWith("yom_kippur")) return "יום כיפור";
        if (type.startsWith("sukkot")) return "סוכות";
        if (type.startsWith("shmini_atzeret")) return "שמיני עצרת";
        return cleanName(lead.displayName);
    }

    private static String holidayEpithet(HolidayCalendar.HolidayDay lead) {
        String type = lead.prayerType == null ? "" : lead.prayerType;
        if (type.startsWith("rosh_hashanah")) return "יום תרועה";
        if (type.startsWith("yom_kippur")) return "יום סליחה ומחילה";
        // This exact match has to come before the "sukkot" prefix test, or Chol HaMoed would get
        // the festival epithet.
        if (type.equals("sukkot_chol_hamoed")) return "חול המועד";
        if (type.startsWith("sukkot")) return "זמן שמחתנו";
        if (type.startsWith("shmini_atzeret")) return "שמחת תורה";
        return "";
    }

    /** Column header: the cleaned display name; the first day of Rosh Hashanah is marked א׳. */
    private static String columnTitle(HolidayCalendar.HolidayDay d) {
        String name = cleanName(d.displayName);
        if ("rosh_hashanah".equals(d.prayerType) && isYomTov(d)
                && !HolidayCalendar.isSecondDayOfRoshHashanah(d))
            return "ראש השנה א׳";
        return name;
    }

    private static String cleanName(String name) {
        String s = HebrewDateUtils.formatHolidayDisplayName(name);
        if (s == null) s = name != null ? name : "";
        // Geresh instead of an apostrophe after a day letter.
        s = s.replace(" א'", " א׳").replace(" ב'", " ב׳").replace(" ג'", " ג׳")
             .replace(" ד'", " ד׳").replace(" ה'", " ה׳").replace(" ו'", " ו׳")
             .replace(" ז'", " ז׳");
        // A trailing parenthetical replaces the name, except a Chol HaMoed one ("חוה..."),
        // which turns into "<name>, חול המועד".
        int open = s.indexOf('(');
        // open > 0 skips a name that starts with "(". For example, "X (Y)" becomes "Y".
        if (open > 0 && s.endsWith(")")) {
            String inner = s.substring(open + 1, s.length() - 1).trim();
            String outer = s.substring(0, open).trim();
            s = inner.startsWith("חוה") ? outer + ", " + "חול המועד" : inner;
        }
        return s.trim();
    }

    /** Exit column note: a greeting for Yom Kippur / Rosh Hashanah, a Chol HaMoed notice when
     *  it follows, else a general holiday greeting. */
    private static String exitNote(HolidayCalendar.HolidayDay exitDay, HolidayCalendar.HolidayDay afterExit) {
        String type = exitDay.prayerType == null ? "" : exitDay.prayerType;
        if (type.startsWith("yom_kippur")) return "גמר חתימה טובה";
        if (type.startsWith("rosh_hashanah")) return "שנה טובה ומתוקה";
        if (afterExit != null && isCholHamoed(afterExit)) return "במוצאי החג מתחילים חול המועד";
        return "מועדים לשמחה";
    }

    // ---------------- slots ----------------

    /** Service rows for one day: saved override first, calendar-derived times second.
     *  Slots without a time are dropped. */
    static List<String[]> prayerSlots(HolidayCalendar.HolidayDay d, JSONObject cfg, JSONObject times) {
        List<String[]> out = new ArrayList<>();
        JSONObject o = cfg != null ? cfg.optJSONObject(d.prayerType) : null;
        String sunset = times != null ? DayTimes.hhmm(times.optString("sunset", "")) : "";
        // Havdalah wins unless it is null or empty. Otherwise the 8.5° tzeit is used, then the
        // 42-minute tzeit, then empty, which drops every exit-based slot.
        String exit = d.havdalah != null && !d.havdalah.isEmpty() ? DayTimes.hhmm(d.havdalah)
                : times != null ? DayTimes.hhmm(times.optString("tzeit85deg",
                times.optString("tzeit42min", ""))) : "";
        // Erev slots count back from candle lighting and use sunset only when there is none.
        String erevAnchor = d.candleLighting != null && !d.candleLighting.isEmpty()
                ? DayTimes.hhmm(d.candleLighting) : sunset;
        boolean isErev = "erev".equals(d.phase);

        if ("yom_kippur".equals(d.prayerType)) {
            if (isErev) {
                // With candle lighting at 17:40, Kol Nidrei defaults to 17:10.
                out.add(slot("כל נדרי וערבית", resolve(o, "kolNidreiTime", "kolNidreiMinutesBeforeEntry", erevAnchor, 30)));
            } else {
                out.add(slot("שחרית", fixed(o, "shacharit", "07:00")));
                // Musaf has no fallback, so it is dropped unless an override sets it.
                out.add(slot("מוסף", fixed(o, "musaf", null)));
                // The default offsets with an exit of 18:30 give mincha 16:30, neilah 18:00 and
                // maariv 18:45.
                out.add(slot("מנחה", resolve(o, "minchaTime", "minchaMinutesBeforeExit", exit, 120)));
                out.add(slot("נעילה", resolve(o, "neilahTime", "neilahMinutesBeforeExit", exit, 30)));
                out.add(slot("ערבית", resolve(o, "maarivTime", "maarivMinutesAfterExit", exit, -15)));
            }
        } else if ("sukkot_chol_hamoed".equals(d.prayerType)) {
            out.add(slot("שחרית", fixed(o, "shacharit", "07:30")));
            out.add(slot("מנחה", resolve(o, "minchaTime", "minchaMinutesBeforeSunset", sunset, 30)));
            out.add(slot("ערבית", resolve(o, "maarivTime", "maarivMinutesAfterSunset", sunset, -15)));
        } else if ("rosh_hashanah".equals(d.prayerType)) {
            if (isErev) {
                out.add(slot("מנחה", resolve(o, "erevMinchaTime", "erevMinchaMinutesBeforeEntry", erevAnchor, 40)));
                out.add(slot("ערבית", resolve(o, "erevMaarivTime", "erevMaarivMinutesBeforeEntry", erevAnchor, 10)));
            } else if (HolidayCalendar.isSecondDayOfRoshHashanah(d)) {
                out.add(slot("שחרית", fixed(o, "shacharit", "07:00")));
                out.add(slot("מנחה", resolve(o, "minchaTime", "minchaMinutesBeforeExit", exit, 90)));
                out.add(slot("ערבית", resolve(o, "maarivTime", "maarivMinutesBeforeExit", exit, 15)));
            } else {
                out.add(slot("שחרית", fixed(o, "shacharit", "07:00")));
                String mincha = resolve(o, "minchaTime", "minchaMinutesBeforeSunset", sunset, 120);
                out.add(slot("מנחה", mincha));
                out.add(slot("תשליך", tashlich(o, mincha)));
                // First-day maariv uses the erev fields. It is 10 minutes before the evening's
                // candle lighting, or before sunset when there is none.
                out.add(slot("ערבית", resolve(o, "erevMaarivTime", "erevMaarivMinutesBeforeEntry",
                        d.candleLighting != null && !d.candleLighting.isEmpty() ? erevAnchor : sunset, 10)));
            }
        } else {
            // Other chagim: erev mincha/maariv before entry, else the day's services around the exit.
            if (isErev) {
                out.add(slot("מנחה", resolve(o, "erevMinchaTime", "erevMinchaMinutesBeforeEntry", erevAnchor, 40)));
                out.add(slot("ערבית", resolve(o, "erevMaarivTime", "erevMaarivMinutesBeforeEntry", erevAnchor, 10)));
            } else {
                out.add(slot("שחרית", fixed(o, "shacharit", "07:00")));
                out.add(slot("מנחה", resolve(o, "minchaTime", "minchaMinutesBeforeExit", exit, 90)));
                out.add(slot("ערבית", resolve(o, "maarivTime", "maarivMinutesBeforeExit", exit, 15)));
            }
        }

        List<String[]> result = new ArrayList<>();
        // Slots whose time resolved to null or empty are left out and never show as blank rows.
        for (String[] slot : out) if (slot[1] != null && !slot[1].isEmpty()) result.add(slot);
        return result;
    }

    private static String[] slot(String name, String time) {
        return new String[]{name, time == null ? null : DayTimes.hhmm(time)};
    }

    /** A fixed HH:mm from the override (or fallback) - used where the admin sets the whole time. */
    private static String fixed(JSONObject o, String field, String fallback) {
        // A missing key, a JSON null and an empty string all fall back.
        if (o != null && !o.isNull(field)) {
            String v = o.optString(field, "");
            if (!v.isEmpty()) return v;
        }
        return fallback;
    }

    /** Admin's direct time wins; else base + |offset| for an "...After" field, base - offset
     *  otherwise. */
    private static String resolve(JSONObject o, String timeField, String offsetField,
                                  String base, int defaultMinutes) {
        String direct = fixed(o, timeField, null);
        if (direct != null) return direct;
        // optInt returns the default when the stored value isn't numeric.
        int offset = o != null && !o.isNull(offsetField) ? o.optInt(offsetField, defaultMinutes)
                : defaultMinutes;
        // A direct time is returned before this check, so an override still works with no base
        // time.
        if (base == null || base.isEmpty()) return null;
        boolean after = offsetField.contains("After");
        // Any field whose name contains "After" adds the absolute offset, so the built-in -15 and
        // a saved 15 both give base + 15; every other field subtracts. With an exit of 19:00,
        // maarivMinutesAfterExit 15 gives 19:15 and maarivMinutesBeforeExit 15 gives 18:45.
        return after ? DayTimes.plus(base, Math.abs(offset)) : DayTimes.plus(base, -offset);
    }

    /** Tashlich: the override's own time, else mincha + minutes-after-mincha. */
    private static String tashlich(JSONObject o, String minchaTime) {
        String direct = fixed(o, "tashlichTime", null);
        if (direct != null) return direct;
        if (minchaTime == null || minchaTime.isEmpty()) return null;
        int after = o != null && !o.isNull("tashlichMinutesAfterMincha")
                ? o.optInt("tashlichMinutesAfterMincha", 30) : 30;
        // With mincha at 16:30, tashlich defaults to 17:00.
        return DayTimes.plus(DayTimes.hhmm(minchaTime), after);
    }

    /** Built-in defaults UNDER the admin overrides - a day with saved config but a field left
     *  blank keeps its default instead of dropping the slot. */
    private static JSONObject mergeWithDefaults(JSONObject overrides) {
        try {
            JSONObject defaults = new JSONObject();
            JSONObject rh = new JSONObject();
            rh.put("erevMinchaMinutesBeforeEntry", 40);   // mincha BEFORE candle lighting
            rh.put("erevMaarivMinutesBeforeEntry", 10);   // erev maariv 10 min BEFORE lighting
            rh.put("shacharit", "07:00");
            rh.put("minchaMinutesBeforeSunset", 120);
            rh.put("minchaMinutesBeforeExit", 90);
            rh.put("maarivMinutesBeforeExit", 15);
            rh.put("tashlichMinutesAfterMincha", 30);
            defaults.put("rosh_hashanah", rh);
            JSONObject yk = new JSONObject();
            yk.put("kolNidreiMinutesBeforeEntry", 30);
            yk.put("shacharit", "07:00");
            yk.put("minchaMinutesBeforeExit", 120);
            yk.put("neilahMinutesBeforeExit", 30);
            yk.put("maarivMinutesAfterExit", 15);
            defaults.put("yom_kippur", yk);
            // When nothing is saved, the defaults alone drive Rosh Hashanah and Yom Kippur.
            if (overrides == null) return defaults;
            JSONObject merged = new JSONObject();
            Iterator<String> types = defaults.keys();
            while (types.hasNext()) {
                String type = types.next();
                // Each type's defaults are copied through a string round-trip before the overrides
                // are applied.
                JSONObject base = new JSONObject(defaults.getJSONObject(type).toString());
                JSONObject over = overrides.optJSONObject(type);
                if (over != null) {
                    Iterator<String> fields = over.keys();
                    while (fields.hasNext()) {
                        String f = fields.next();
                        // A null or empty override keeps the default instead of blanking the slot.
                        if (over.isNull(f)) continue;       // null override -> keep default
                        Object v = over.get(f);
                        if (v instanceof String && ((String) v).isEmpty()) continue;
                        base.put(f, v);
                    }
                }
                merged.put(type, base);
            }
            Iterator<String> extra = overrides.keys();
            while (extra.hasNext()) {                        // types without defaults pass through
                String type = extra.next();
                // Types without defaults go through unchanged, and Chol HaMoed overrides reach
                // prayerSlots this way.
                if (!merged.has(type) && overrides.optJSONObject(type) != null)
                    merged.put(type, overrides.getJSONObject(type));
            }
            return merged;
        } catch (Exception e) {
            Log.e(TAG, "Error merging holiday prayer defaults", e);
            return overrides;
        }
    }

    /**
     * Clearing view makes a late refresh callback skip setModel.
     */
    @Override public void onDestroyView() { super.onDestroyView(); view = null; }
}
