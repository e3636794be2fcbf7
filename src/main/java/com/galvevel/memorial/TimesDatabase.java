package com.galvevel.memorial;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Zmanim lookup for the bundled times-database.json. When a date has no
 * zmanim data, they are borrowed from the same calendar date in the
 * nearest year (up to MAX_YEARS_AWAY years away) that has them.
 *
 * Borrowed timestamps are moved onto the requested date by the calendar
 * difference between the two dates and formatted again with the
 * Jerusalem offset at the new instant. The returned wrapper carries the
 * requested date and the date borrowed from.
 */
public final class TimesDatabase {

    private static final String TAG = "TimesDatabase";
    /**
     * Fallback search covers up to 4 years on each side, so at most 8 other dates are tried.
     */
    private static final int MAX_YEARS_AWAY = 4;
    private static final long DAY_MS = 86400000L;
    private static final TimeZone TZ = TimeZone.getTimeZone("Asia/Jerusalem");

    private static JSONObject cachedTimes;

    private TimesDatabase() {}

    /** The full times table, read (and cached) from the bundled asset. */
    public static synchronized JSONObject times(Context context) throws Exception {
        // Synchronized with reset(), so concurrent first calls read and parse the asset once and
        // later calls share the parsed table.
        if (cachedTimes != null) return cachedTimes;
        if (context == null) {
            throw new IllegalStateException("No context to read times-database.json");
        }
        InputStream is = CityZmanim.openTimes(context);
        // Initial capacity of 4 MB; the buffer still grows if the asset is larger.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(4 * 1024 * 1024);
        byte[] buf = new byte[65536];
        int n;
        while ((n = is.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        is.close();
        JSONObject times = new JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8))
                .optJSONObject("times");
        // Throws before caching, so a later call reads the asset again instead of getting a cached
        // null.
        if (times == null) throw new Exception("Times object not found in database");
        cachedTimes = times;
        return times;
    }

    /** Drops the cached table. */
    static synchronized void reset() {
        // The next times() call reads and parses the asset again.
        cachedTimes = null;
    }

    /** The day's wrapper for a calendar date, borrowed if need be; null if none. */
    public static JSONObject entry(JSONObject times, Calendar cal) {
        // Calendar.MONTH is zero-based, so +1 gives 1..12, the form the keys use.
        return entry(times, key(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * The day's wrapper for a "yyyy-MM-dd" date. Exact hits come back as
     * stored; a miss borrows the nearest year (alternating -1, +1 ...)
     * that has any zmanim, and a date with none nearby returns null.
     */
    public static JSONObject entry(JSONObject times, String date) {
        if (times == null || date == null) return null;
        // An exact hit is returned even when it has no "times" object; only borrowed candidates
        // are checked for one.
        JSONObject exact = times.optJSONObject(date);
        if (exact != null) return exact;
        try {
            // Fixed "yyyy-MM-dd" positions; a short or non-numeric date throws here and ends in
            // the null return below.
            int y = Integer.parseInt(date.substring(0, 4));
            int m = Integer.parseInt(date.substring(5, 7));
            int d = Integer.parseInt(date.substring(8, 10));
            // For 2025-03-10 the order is 2024, 2026, 2023, 2027 and so on, ending at 2021, 2029;
            // the nearer year wins, and the earlier one wins a tie.
            for (int offset = 1; offset <= MAX_YEARS_AWAY; offset++) {
                for (int sign : new int[]{-1, 1}) {
                    // Feb 29 is looked up as the 28th in other years
                    String other = key(y + sign * offset, m, m == 2 && d == 29 ? 28 : d);
                    JSONObject e = times.optJSONObject(other);
                    // A candidate with no "times" object is skipped and the search goes on.
                    if (e != null && e.optJSONObject("times") != null) {
                        Log.w(TAG, "No zmanim for " + date + "; using " + other + " moved to this date");
                        return borrow(e, other, date);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not borrow zmanim for " + date, e);
        }
        Log.e(TAG, "No zmanim for " + date);
        return null;
    }

    private static JSONObject borrow(JSONObject e, String otherDate, String date) throws Exception {
        // Whole calendar days in UTC, so no DST hour enters the shift. For example, 2023-03-10
        // borrowed for 2024-03-10 gives 366 days because Feb 29 2024 lies between. A Feb 28
        // borrowed for a Feb 29 gets one day more, so its times land on the 29th.
        long delta = utcMidnight(date) - utcMidnight(otherDate);
        JSONObject src = e.getJSONObject("times");
        JSONObject shifted = new JSONObject();
        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // A missing key reads as "" and anything parseIso rejects is copied unchanged.
            String iso = src.optString(k, "");
            long t = parseIso(iso);
            // Reformatting uses the offset at the new instant, so the printed wall time can move
            // by an hour: 06:00+02:00 shifted onto a summer date prints as 07:00+03:00.
            shifted.put(k, t == Long.MIN_VALUE ? iso : formatIso(t + delta));
        }
        JSONObject wrapper = new JSONObject();
        wrapper.put("date", date);
        wrapper.put("borrowedFrom", otherDate);
        wrapper.put("times", shifted);
        return wrapper;
    }

    private static String key(int year, int month, int day) {
        // Locale.US keeps the digits ASCII, and the zero padding matches the "yyyy-MM-dd" keys,
        // such as 2024-03-05.
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    private static long utcMidnight(String ymd) {
        // UTC has no DST, so two midnights always differ by an exact multiple of a day. clear()
        // zeroes the time-of-day fields.
        Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        u.clear();
        u.set(Integer.parseInt(ymd.substring(0, 4)),
                Integer.parseInt(ymd.substring(5, 7)) - 1,
                Integer.parseInt(ymd.substring(8, 10)));
        return u.getTimeInMillis();
    }

    /** Epoch millis of an ISO zmanim string with its fixed offset, or MIN_VALUE. */
    static long parseIso(String iso) {
        try {
            // Needs at least "yyyy-MM-ddTHH:mm" (16 chars). Seconds are optional.
            if (iso == null || iso.length() < 16 || iso.charAt(10) != 'T') return Long.MIN_VALUE;
            // The wall-clock fields are read as if they were UTC, and the offset is subtracted
            // below.
            Calendar wall = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            wall.clear();
            wall.set(
                    Integer.parseInt(iso.substring(0, 4)),
                    Integer.parseInt(iso.substring(5, 7)) - 1,
                    Integer.parseInt(iso.substring(8, 10)),
                    Integer.parseInt(iso.substring(11, 13)),
                    Integer.parseInt(iso.substring(14, 16)),
                    iso.length() >= 19 && iso.charAt(16) == ':'
                            ? Integer.parseInt(iso.substring(17, 19)) : 0);
            long instant = wall.getTimeInMillis();
            // Requiring dash > 10 ignores the date's own hyphens at 4 and 7, so only an offset
            // after the time counts. The offset must be "HH:mm".
            int dash = Math.max(iso.lastIndexOf('+'), iso.lastIndexOf('-'));
            if (dash > 10) {
                String off = iso.substring(dash + 1);
                int min = Integer.parseInt(off.substring(0, 2)) * 60
                        + Integer.parseInt(off.substring(3, 5));
                // "2024-01-15T08:30:00+02:00" gives 08:30 minus 120 min, which is 06:30Z. A "-"
                // offset adds instead.
                return instant - (iso.charAt(dash) == '-' ? -min : min) * 60000L;
            }
            if (iso.endsWith("Z")) return instant;
            // With neither an offset nor a Z, the string is taken as Jerusalem local time.
            return instant - TZ.getOffset(instant);
        } catch (Exception e) {
            // Every parse failure maps to the MIN_VALUE sentinel that borrow() checks.
            return Long.MIN_VALUE;
        }
    }

    /** Jerusalem-local ISO string with the Jerusalem offset at that instant. */
    static String formatIso(long instant) {
        // getOffset includes DST. For example, 10800000 ms is 180 min, which prints as "+03:00".
        int offset = TZ.getOffset(instant);
        Calendar c = Calendar.getInstance(TZ);
        c.setTimeInMillis(instant);
        int off = Math.abs(offset) / 60000;
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d%s%02d:%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                offset < 0 ? "-" : "+", off / 60, off % 60);
    }
}
