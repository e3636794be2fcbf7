/*
 * Answers holiday-screen questions from a JSON database of seasons, each with a display window and
 * a list of day entries, read through CityZmanim.openHolidays. Dates are zero-padded yyyy-MM-dd
 * strings taken in Israel time, so plain string comparison orders them by date. Each lookup that
 * needs data reloads and reparses the whole file, and no state is kept between calls. Failures are
 * logged and become false, null or an empty list, so callers never see an exception.
 */
package com.galvevel.memorial;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility for querying the holiday calendar database.
 */
public class HolidayCalendar {
    private static final String TAG = "HolidayCalendar";

    /**
     * One day entry of a season; fromJson fills every field from a single JSON object.
     */
    public static class HolidayDay {
        public String date;
        public String displayName;
        public String prayerType;
        public String phase;
        public String candleLighting;
        public String havdalah;

        /**
         * optString yields "" for an absent key, so date, displayName, prayerType and phase are
         * never null, while isNull is true for both an absent key and JSON null, which leaves
         * candleLighting and havdalah null in either case.
         */
        static HolidayDay fromJson(JSONObject obj) {
            HolidayDay d = new HolidayDay();
            d.date = obj.optString("date");
            d.displayName = obj.optString("displayName");
            d.prayerType = obj.optString("prayerType");
            d.phase = obj.optString("phase");
            d.candleLighting = obj.isNull("candleLighting") ? null : obj.optString("candleLighting");
            d.havdalah = obj.isNull("havdalah") ? null : obj.optString("havdalah");
            return d;
        }
    }

    /** Check if today is within any holiday season's active window. */
    public static boolean isInActiveSeason(Context context) {
        String today = todayDateString(); // yyyy-MM-dd in Israel time
        try {
            JSONObject db = loadDatabase(context);
            JSONArray seasons = db.optJSONArray("seasons");
            if (seasons == null) return false;

            for (int i = 0; i < seasons.length(); i++) {
                JSONObject season = seasons.getJSONObject(i);
                String from = season.optString("displayFrom");
                String until = season.optString("displayUntil");
                // Both ends are inclusive, so with displayFrom "2024-09-25" and displayUntil
                // "2024-10-27", the days "2024-09-25" and "2024-10-27" both match; a missing
                // displayUntil reads as "", which no date is at or before.
                if (today.compareTo(from) >= 0 && today.compareTo(until) <= 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking holiday season", e);
        }
        return false;
    }

    /** Check if the holiday screen should be shown (real or preview). */
    public static boolean shouldShowHolidayScreen(Context context) {
        // The preview flag wins regardless of the date.
        if (DisplaySettingsConfig.isHolidayPreviewEnabled()) return true;
        return isInActiveSeason(context);
    }

    /** Get the holiday day for today. Returns nearest upcoming day if exact not found. */
    public static HolidayDay getDayForToday(Context context) {
        String today = todayDateString();
        // The exact-date search covers every season, even one whose display window excludes today.
        HolidayDay day = findDayByDate(context, today);
        if (day != null) return day;

        // If no exact match but we're in the active season, find nearest upcoming day
        if (isInActiveSeason(context)) {
            // Reached only when no entry has today's date; the window check parses the file again.
            return findNearestUpcomingDayInSeason(context, today);
        }
        return null;
    }

    /** Get preview day — uses actual date from database based on holiday type + phase. */
    public static HolidayDay getPreviewDay(Context context) {
        String prayerType = DisplaySettingsConfig.getHolidayPreviewType();
        String phase = DisplaySettingsConfig.getHolidayPreviewPhase();

        // With no preview type, the type and phase both fall back together; a set type with an
        // empty phase only resets the phase below.
        if (prayerType == null || prayerType.isEmpty()) {
            prayerType = "rosh_hashanah";
            phase = "all";
        }
        if (phase == null || phase.isEmpty()) phase = "all";

        try {
            JSONObject db = loadDatabase(context);
            JSONArray seasons = db.optJSONArray("seasons");
            if (seasons == null) return null;

            String today = todayDateString();

            // Pass 0 scans seasons ending today or later in array order, and pass 1 scans the
            // rest, so a season whose displayUntil equals today counts as current and past seasons
            // are used only when no current one has a match.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < seasons.length(); i++) {
                    JSONObject season = seasons.getJSONObject(i);
                    String until = season.optString("displayUntil");
                    // Pass 0: future/current seasons; Pass 1: past seasons
                    if (pass == 0 && until.compareTo(today) < 0) continue;
                    if (pass == 1 && until.compareTo(today) >= 0) continue;

                    JSONArray days = season.optJSONArray("days");
                    if (days == null) continue;

                    for (int j = 0; j < days.length(); j++) {
                        HolidayDay d = HolidayDay.fromJson(days.getJSONObject(j));
                        // The prayer type must match before any phase rule applies.
                        if (!prayerType.equals(d.prayerType)) continue;

                        // Match phase: "all" matches any, "yom_tov_day2" matches second day, others match directly
                        if ("all".equals(phase)) {
                            return d;
                        }

                        // Special case: "yom_tov_day2" means the SECOND day of Rosh Hashanah
                        if ("yom_tov_day2".equals(phase)) {
                            // Among matching-type entries, only a yom_tov day whose name marks it
                            // as the second day qualifies.
                            if ("yom_tov".equals(d.phase) && isSecondDayOfRoshHashanah(d)) {
                                return d;
                            }
                            continue; // Skip non-second-day Yom Tov days
                        }

                        // Special case: "yom_tov" for Rosh Hashanah means the FIRST day
                        if ("yom_tov".equals(phase) && "rosh_hashanah".equals(prayerType)) {
                            if ("yom_tov".equals(d.phase) && !isSecondDayOfRoshHashanah(d)) {
                                return d;
                            }
                            continue; // Skip second day of RH
                        }

                        // Any other phase needs an exact match with the entry's phase.
                        if (phase.equals(d.phase)) {
                            return d;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error finding preview day", e);
        }
        return null;
    }

    // ── helpers ──

    /** Check if a holiday day represents the second day of Rosh Hashanah */
    public static boolean isSecondDayOfRoshHashanah(HolidayDay day) {
        // The result rests only on the display name, and either form of the mark in the name
        // counts.
        if (day == null || day.displayName == null) return false;
        // Display name contains "ב׳" for second day of Rosh Hashanah
        return day.displayName.contains("ב׳") || day.displayName.contains("ב'");
    }

    /** Get both days of Rosh Hashanah from the database */
    public static List<HolidayDay> getRoshHashanahDays(Context context) {
        List<HolidayDay> rhDays = new ArrayList<>();
        try {
            JSONObject db = loadDatabase(context);
            JSONArray seasons = db.optJSONArray("seasons");
            if (seasons == null) return rhDays;

            String today = todayDateString();

            // First pass: find current season, second pass: fall back to past
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < seasons.length(); i++) {
                    JSONObject season = seasons.getJSONObject(i);
                    String until = season.optString("displayUntil");
                    if (pass == 0 && until.compareTo(today) < 0) continue;
                    if (pass == 1 && until.compareTo(today) >= 0) continue;

                    JSONArray days = season.optJSONArray("days");
                    if (days == null) continue;

                    // Clearing per season means the result never mixes seasons.
                    rhDays.clear();
                    for (int j = 0; j < days.length(); j++) {
                        HolidayDay d = HolidayDay.fromJson(days.getJSONObject(j));
                        if ("rosh_hashanah".equals(d.prayerType)) {
                            rhDays.add(d);
                        } else if (rhDays.size() > 0) {
                            // Only the first unbroken run of rosh_hashanah entries is kept;
                            // entries after the first other type are ignored.
                            break;
                        }
                    }
                    // The first season, under the same current-then-past order as getPreviewDay,
                    // that yields any entry wins.
                    if (rhDays.size() > 0) return rhDays;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading Rosh Hashanah days", e);
        }
        return rhDays;
    }

    /**
     * The first entry in array order with an equal date string wins; no window check is made.
     */
    private static HolidayDay findDayByDate(Context context, String date) {
        try {
            JSONObject db = loadDatabase(context);
            JSONArray seasons = db.optJSONArray("seasons");
            if (seasons == null) return null;

            for (int i = 0; i < seasons.length(); i++) {
                JSONObject season = seasons.getJSONObject(i);
                JSONArray days = season.optJSONArray("days");
                if (days == null) continue;
                for (int j = 0; j < days.length(); j++) {
                    JSONObject d = days.getJSONObject(j);
                    if (date.equals(d.optString("date"))) {
                        return HolidayDay.fromJson(d);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error finding day by date", e);
        }
        return null;
    }

    /** Find the nearest upcoming day in the active season, or the latest past day if none is upcoming. */
    private static HolidayDay findNearestUpcomingDayInSeason(Context context, String today) {
        try {
            JSONObject db = loadDatabase(context);
            JSONArray seasons = db.optJSONArray("seasons");
            if (seasons == null) return null;

            for (int i = 0; i < seasons.length(); i++) {
                JSONObject season = seasons.getJSONObject(i);
                String from = season.optString("displayFrom");
                String until = season.optString("displayUntil");
                // Only seasons whose display window contains today are considered.
                if (today.compareTo(from) < 0 || today.compareTo(until) > 0) continue;

                JSONArray days = season.optJSONArray("days");
                if (days == null) continue;

                // Find the first day after today, or else the last day on or before today
                HolidayDay nextDay = null;
                HolidayDay lastDay = null;
                for (int j = 0; j < days.length(); j++) {
                    HolidayDay d = HolidayDay.fromJson(days.getJSONObject(j));
                    // nextDay is the first entry in array order dated after today, and lastDay is
                    // the last one dated on or before it. With days "2024-10-03", "2024-10-12",
                    // "2024-10-13" and today "2024-10-05", nextDay is "2024-10-12" and lastDay is
                    // "2024-10-03". This is the nearest day only if entries are sorted.
                    if (d.date.compareTo(today) <= 0) {
                        lastDay = d;
                    } else if (nextDay == null) {
                        nextDay = d;
                    }
                }
                if (nextDay != null) return nextDay;
                // A season with an empty days array leaves both null, so the scan moves on to the
                // next season in its window.
                if (lastDay != null) return lastDay;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error finding nearest day in season", e);
        }
        return null;
    }

    /**
     * Returns every day of the first season that holds an entry dated exactly aroundDate. It
     * returns an empty list when no season has that date, since the display window is not
     * consulted.
     */
    public static List<HolidayDay> seasonDays(Context context, String aroundDate) {
        List<HolidayDay> days = new ArrayList<>();
        try {
            JSONObject db = loadDatabase(context);
            JSONArray seasons = db.optJSONArray("seasons");
            if (seasons == null) return days;

            for (int i = 0; i < seasons.length(); i++) {
                JSONArray arr = seasons.getJSONObject(i).optJSONArray("days");
                if (arr == null) continue;
                // check if aroundDate is in this season
                boolean found = false;
                for (int j = 0; j < arr.length(); j++) {
                    if (aroundDate.equals(arr.getJSONObject(j).optString("date"))) { found = true; break; }
                }
                if (found) {
                    for (int j = 0; j < arr.length(); j++) {
                        days.add(HolidayDay.fromJson(arr.getJSONObject(j)));
                    }
                    return days;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading season days", e);
        }
        return days;
    }

    /**
     * Reads the whole stream into memory in 16 KB chunks and decodes it as UTF-8 before parsing.
     */
    private static JSONObject loadDatabase(Context context) throws Exception {
        InputStream is = CityZmanim.openHolidays(context);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(16384);
        byte[] buf = new byte[16384];
        int len;
        while ((len = is.read(buf)) > 0) baos.write(buf, 0, len);
        is.close();
        return new JSONObject(new String(baos.toByteArray(), StandardCharsets.UTF_8));
    }

    public static String todayDateString() {
        // The Israel zone makes the date change at Israeli midnight whatever the device zone; the
        // instant comes from HanukkahCalendar.now().
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
        cal.setTimeInMillis(HanukkahCalendar.now());
        // Calendar.MONTH counts from zero, hence the +1, and Locale.US keeps the digits ASCII so
        // string comparisons against the database dates stay valid.
        return String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }
}
