/*
 * Supplies the synagogue members list and the Hebrew-calendar matching that decides whose memorial
 * day falls in a range of days. refresh downloads the list, parse turns JSON into Member objects,
 * and save writes them back as JSON into shared preferences; load reads that cache or the bundled
 * asset through the same parse. between, upcoming, monthSpan and the label helpers share todayRd,
 * so all of them treat the evening after sunset as the next day. The static debugSample flags and
 * lastFetch are process-wide state shared by every caller.
 */
package com.galvevel.memorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared access to the synagogue's members list: load (cache, falling back to the
 * bundled members.json), refresh from the API at most every 30 minutes (skipped
 * entirely in debug-sample mode), name formatting, and Hebrew-date helpers.
 */
final class Memorials {

    static final String PREFS = "MemorialAppPrefs";
    private static final String KEY_CACHE = "members_cache";
    private static final String KEY_CACHE_TIME = "cache_timestamp";
    /**
     * 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    private static final long REFRESH_MS = 30 * 60 * 1000L;
    private static final String TAG = "Memorials";

    // Sample mode builds the list from the bundled asset and never touches the
    // real cache.
    static volatile boolean debugSample;
    static volatile int debugSampleCount;
    /**
     * Holds the time of the last attempt. It is only read and written inside the synchronized
     * refresh, so concurrent callers cannot both pass the pacing check.
     */
    private static long lastFetch = 0;

    private Memorials() {}

    /**
     * Rebuilds the shared members cache from the API at most every 30 minutes,
     * unless forced. No-op in debug sample mode. {@code lastFetch} is stamped on
     * each attempt, so the 30 minutes apply after a server or network error too.
     */
    static synchronized void refresh(Context ctx, boolean forceRefresh) {
        long now = System.currentTimeMillis();
        // A forced refresh skips only the pacing check; sample mode blocks even forced refreshes.
        if (debugSample || (!forceRefresh && now - lastFetch < REFRESH_MS)) return;
        lastFetch = now; // stamp on attempt so server errors keep 30-min pacing
        try {
            String sid = ApiConfig.getSynagogueId(ctx);
            if (sid == null || sid.isEmpty()) return;
            String base = ApiConfig.getApiBaseUrl(ctx);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                    new java.net.URL(base + "/api/public/members?synagogueId="
                            + java.net.URLEncoder.encode(sid, "UTF-8")).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            // Any non-200 status leaves the existing cache untouched, so load keeps serving the
            // previous list.
            if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
            java.util.Scanner s = new java.util.Scanner(conn.getInputStream(), "UTF-8");
            // The "\A" delimiter makes Scanner return the whole stream as one token. An empty body
            // becomes "[]", which is parsed and saved as an empty list.
            String json = s.useDelimiter("\\A").hasNext() ? s.next() : "[]";
            s.close(); conn.disconnect();
            // The cache is written only after the whole array parses; a JSON error is caught below
            // and the old cache stays.
            save(ctx, parse(new org.json.JSONArray(json)));
        } catch (Exception e) {
            Log.w(TAG, "members fetch failed: " + e.getMessage());
        }
    }

    /**
     * Returns the members list. Sample mode never reads the cache: it uses the
     * bundled asset, or — when debugSampleCount > 0 — the bundled list repeated
     * and cut to exactly debugSampleCount entries. Normal mode reads the cache
     * written by {@link #refresh}, falling back to the bundled asset.
     */
    static List<Member> load(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Passing null in sample mode makes the cache branch below fall through, so the asset path
        // always runs.
        String json = debugSample ? null : prefs.getString(KEY_CACHE, null);
        try {
            if (json != null && !json.isEmpty()) {
                return parse(new org.json.JSONArray(json));
            }
        } catch (Exception e) { Log.e(TAG, "bad members cache", e); }
        try {
            String asset = DayTimes.readAsset(ctx, "members.json");
            List<Member> bundled = parse(new org.json.JSONArray(asset));
            // The isEmpty check stops the loop below from running forever on an empty asset.
            if (debugSample && debugSampleCount > 0 && !bundled.isEmpty()) {
                List<Member> fake = new ArrayList<>();
                // Each pass appends a fresh parse of the whole asset, so the entries are distinct
                // objects. For example, with 4 bundled members and a count of 10, three passes
                // give 12 entries, which are then cut to 10.
                while (fake.size() < debugSampleCount)
                    fake.addAll(parse(new org.json.JSONArray(asset)));
                // The sublist is copied into a new ArrayList, so the result does not depend on the
                // temporary list.
                return new ArrayList<>(fake.subList(0, debugSampleCount));
            }
            return bundled;
        } catch (Exception e) {
            Log.e(TAG, "no bundled members", e);
            return new ArrayList<>();
        }
    }

    private static List<Member> parse(org.json.JSONArray arr) {
        List<Member> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            // Array elements that are not objects are skipped, not reported.
            if (o == null) continue;
            Integer deathYear = null;
            if (o.has("deathYear") && !o.isNull("deathYear")) {
                // optString accepts both numeric and string JSON values. A blank or non-numeric
                // year leaves deathYear null rather than failing the whole parse.
                try { deathYear = Integer.parseInt(o.optString("deathYear").trim()); }
                catch (NumberFormatException ignored) { deathYear = null; }
            }
            Member m = new Member(
                    o.optString("name", ""),
                    o.optString("hebrewDate", ""),
                    o.optString("gender", ""),
                    o.optString("motherName", ""),
                    deathYear);
            String suffix = o.optString("memorialSuffix", "");
            // org.json's optString returns the text "null" for a JSON null, so that text is
            // treated as absent, the same as an empty string.
            m.setMemorialSuffix((suffix.isEmpty() || "null".equals(suffix)) ? null : suffix);
            list.add(m);
        }
        return list;
    }

    private static void save(Context ctx, List<Member> members) {
        try {
            org.json.JSONArray arr = new org.json.JSONArray();
            for (Member m : members) {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("name", m.getName());
                o.put("hebrewDate", m.getHebrewDate());
                o.put("gender", m.getGender());
                o.put("motherName", m.getMotherName());
                // A null deathYear is left out of the object, which parse reads back as null.
                if (m.getDeathYear() != null) o.put("deathYear", m.getDeathYear());
                o.put("memorialSuffix", m.getMemorialSuffix());
                arr.put(o);
            }
            // Writes the list and its save time in one edit; apply() commits asynchronously.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_CACHE, arr.toString())
                    .putLong(KEY_CACHE_TIME, System.currentTimeMillis()).apply();
        } catch (Exception e) { Log.e(TAG, "save members", e); }
    }

    /** "name gender motherName suffix" — gender and mother's name only when both are present. */
    static String displayName(Member m) {
        // Null parts become empty and every part is trimmed, so the result has no stray spaces.
        // For example, name "X", gender "ben", mother "Y" and no suffix give "X ben Y".
        StringBuilder sb = new StringBuilder(m.getName() == null ? "" : m.getName().trim());
        String gender = m.getGender() == null ? "" : m.getGender().trim();
        String mother = m.getMotherName() == null ? "" : m.getMotherName().trim();
        if (!gender.isEmpty() && !mother.isEmpty()) sb.append(' ').append(gender).append(' ').append(mother);
        String suffix = m.getMemorialSuffix();
        if (suffix != null && !suffix.trim().isEmpty()) sb.append(' ').append(suffix.trim());
        return sb.toString();
    }

    /** Hebrew month names indexed by utils month number (1 = Nisan … 12 = Adar, 13 = Adar II). */
    private static final String[] MONTH_NAMES =
            {"", "ניסן", "אייר", "סיוון", "תמוז", "אב", "אלול", "תשרי", "חשוון", "כסלו", "טבת", "שבט", "אדר", "אדר ב׳"};

    /** Calendar month index (0 = Tishrei … 12 = Elul) → utils month number (1 = Nisan … 13 = Adar II). */
    private static final int[] TO_UTILS = {7, 8, 9, 10, 11, 12, 13, 1, 2, 3, 4, 5, 6};

    /** "כ״ב בתשרי" — from the member's stored Hebrew date, or the raw stored value if it can't be parsed. */
    static String hebrewDate(Member m) {
        HebrewDateUtils.HebrewDate d = HebrewDateUtils.parseHebrewDate(m.getHebrewDate());
        // Covers an unparseable date and month numbers outside 1..13, since index 0 of MONTH_NAMES
        // is an empty placeholder.
        if (d == null || d.month < 1 || d.month >= MONTH_NAMES.length)
            return m.getHebrewDate() == null ? "" : m.getHebrewDate();
        return HanukkahCalendar.gematria(d.day) + " ב" + MONTH_NAMES[d.month];
    }

    /** A member whose Hebrew date falls on a day in the requested range. */
    static final class Upcoming {
        Member member;
        int days;      // days from today
        int weekday;
        String date;   // Hebrew calendar day label for that date, e.g. "כ״ח בתמוז"
    }

    /** Today's day number, advanced by one once the sun has set (the Hebrew day starts at sunset). */
    static long todayRd(long nowMillis) {
        long rd = HanukkahCalendar.rdFromMillis(nowMillis);
        // When nowMillis is at or after the sun event for today's day number, the day number is
        // advanced by one.
        if (nowMillis >= HanukkahCalendar.sunEventMillis(rd, HanukkahCalendar.ZENITH_SUNSET)) rd++;
        return rd;
    }

    /** Hebrew date of today plus {@code offset} days, e.g. "כ״ט בתמוז". */
    static String hebrewDayLabel(long nowMillis, int offset) {
        int[] hd = HanukkahCalendar.hebrewFromRd(todayRd(nowMillis) + offset);
        // Treats a year as leap when the gap between its new year and the next is over 355 days.
        // Common years are 353 to 355 days and leap years 383 to 385.
        boolean leap = HanukkahCalendar.hebrewNewYearRd(hd[0] + 1) - HanukkahCalendar.hebrewNewYearRd(hd[0]) > 355;
        return HanukkahCalendar.gematria(hd[2]) + " ב" + (hd[1] == 5 && leap ? "אדר א׳" : MONTH_NAMES[TO_UTILS[hd[1]]]);
    }

    /** Members whose Hebrew date falls on one of the next {@code days} days, starting today. */
    static List<Upcoming> upcoming(List<Member> all, long nowMillis, int days) {
        // For example, days = 7 covers offsets 0 through 6. With days = 0 the end offset is -1, so
        // the loop in between never runs and the list is empty.
        return between(all, nowMillis, 0, days - 1);
    }

    /** Members whose Hebrew date falls on a day from {@code startOffset} to {@code endOffset} (inclusive) from today. */
    static List<Upcoming> between(List<Member> all, long nowMillis, int startOffset, int endOffset) {
        List<Upcoming> out = new ArrayList<>();
        long today = todayRd(nowMillis);
        // Pre-parse the stored Hebrew dates once instead of once per day.
        HebrewDateUtils.HebrewDate[] parsed = new HebrewDateUtils.HebrewDate[all.size()];
        for (int i = 0; i < all.size(); i++) parsed[i] = HebrewDateUtils.parseHebrewDate(all.get(i).getHebrewDate());
        // Keyed by displayName across the whole range. A member whose display name was already
        // added, even on an earlier day, is skipped, so each name appears at most once, on its
        // first matching day.
        Set<String> seen = new HashSet<>();
        // The Hebrew date of the day before the first day in range.
        int[] prevHd = HanukkahCalendar.hebrewFromRd(today + startOffset - 1);
        for (int d = startOffset; d <= endOffset; d++) {
            long rd = today + d;
            int[] hd = HanukkahCalendar.hebrewFromRd(rd);
            boolean leap = HanukkahCalendar.hebrewNewYearRd(hd[0] + 1) - HanukkahCalendar.hebrewNewYearRd(hd[0]) > 355;
            int u = TO_UTILS[hd[1]];
            // A date on the 30th of a month that has only 29 days this year is
            // matched on the 1st of the following month.
            boolean shifted = hd[2] == 1 && prevHd[2] == 29;
            int shiftMonth = shifted ? TO_UTILS[prevHd[1]] : -1;
            for (int i = 0; i < all.size(); i++) {
                HebrewDateUtils.HebrewDate hmem = parsed[i];
                if (hmem == null) continue;
                // In a leap year an Adar (12) member matches calendar index 5 through TO_UTILS,
                // and an Adar II (13) member matches index 6.
                int mm = hmem.month == 13 && !leap ? 12 : hmem.month; // Adar II falls back to Adar in a common year
                boolean match = mm == u && hmem.day == hd[2];
                if (!match && shifted && hmem.day == 30 && mm == shiftMonth) match = true;
                if (!match) continue;
                Member m = all.get(i);
                if (!seen.add(displayName(m))) continue;
                Upcoming up = new Upcoming();
                up.member = m;
                up.days = d;
                up.weekday = HanukkahCalendar.dayOfWeek(rd);
                // The label uses the calendar day being matched, not the member's stored date, so
                // a shifted 30th shows as the 1st of the next month.
                up.date = HanukkahCalendar.gematria(hd[2]) + " ב" + monthLabel(hd[1], leap);
                out.add(up);
            }
            // Becomes the previous day for the next iteration's 30th-day check.
            prevHd = hd;
        }
        return out;
    }

    /** Hebrew month name for a calendar month index; month 5 is Adar I in leap years. */
    private static String monthLabel(int monthIndex, boolean leap) {
        String[] months = {"תשרי", "חשוון", "כסלו", "טבת", "שבט", "אדר", "אדר ב׳", "ניסן", "אייר", "סיוון", "תמוז", "אב", "אלול"};
        if (monthIndex == 5 && leap) return "אדר א׳";
        return months[monthIndex];
    }

    /**
     * The current Hebrew month relative to today: the offset of its first day
     * (zero or negative) and the number of its days left after today.
     */
    static int[] monthSpan(long nowMillis) {
        long today = todayRd(nowMillis);
        int[] hd = HanukkahCalendar.hebrewFromRd(today);
        int n = 0;
        while (n < 31 && HanukkahCalendar.hebrewFromRd(today + n + 1)[1] == hd[1]) n++;
        // With today the 5th of a month, the first element is 1 − 5 = −4. The second element
        // counts the following days that stay in the same month index, stopping after 31.
        return new int[]{1 - hd[2], n};
    }

    /** Current Hebrew month name, e.g. "אייר". */
    static String monthName(long nowMillis) {
        int[] hd = HanukkahCalendar.hebrewFromRd(todayRd(nowMillis));
        boolean leap = HanukkahCalendar.hebrewNewYearRd(hd[0] + 1) - HanukkahCalendar.hebrewNewYearRd(hd[0]) > 355;
        return monthLabel(hd[1], leap);
    }

    /**
     * Returns a persisted rotating index in [0, n) stored under {@code key} and
     * advances it for the next call, across app restarts.
     */
    static int nextIndex(Context ctx, String key, int n) {
        // Returns 0 without touching preferences when n is 0 or 1.
        if (n <= 1) return 0;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int i = prefs.getInt(key, 0);
        // Brings any stored value into [0, n), including negative values and values left over from
        // a larger n. For example, with n = 3 and a stored 5, this returns 2 and stores 0.
        i = ((i % n) + n) % n;
        prefs.edit().putInt(key, (i + 1) % n).apply();
        return i;
    }
}
