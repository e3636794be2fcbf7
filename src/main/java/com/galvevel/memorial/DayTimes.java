package com.galvevel.memorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Zmanim from the on-device times database, the synagogue's prayer schedule
 * cached from the server, and the weekly Shabbat details (parsha, verse,
 * haftarah).
 */
final class DayTimes {

    private static final String TAG = "DayTimes";

    private static final String DAILY_PREFS = "DailyTimesPrefs";
    private static final String DAILY_KEY = "prayer_times_cache";
    private static final String SHABBAT_PREFS = "ShabbatPrayerPrefs";
    private static final String SHABBAT_KEY = "shabbat_prayer_times";

    private DayTimes() {}

    /** The current moment in the calendar's time zone. */
    static Calendar today() {
        Calendar c = Calendar.getInstance(HanukkahCalendar.TZ);
        c.setTimeInMillis(HanukkahCalendar.now());
        return c;
    }

    static String dateKey(Calendar c) {
        // Calendar.MONTH is zero-based, so March 5 gives "2026-03-05". Locale.US keeps the digits
        // ASCII so the keys match the asset files.
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** "08:25" parsed from "08:25", "8:25", or "2026-07-26T08:25:00" alike. */
    static String hhmm(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        int t = s.indexOf('T');
        if (t >= 0) s = s.substring(t + 1);
        // Seconds are cut off, so "08:25:00" becomes "08:25".
        if (s.length() >= 5 && s.charAt(2) == ':') return s.substring(0, 5);
        // A one-digit hour is padded, so "8:25" becomes "08:25". Anything else, including "null",
        // gives "".
        if (s.length() == 4 && s.charAt(1) == ':') return "0" + s;
        return "";
    }

    static int minutes(String hhmm) {
        String t = hhmm(hhmm);
        if (t.isEmpty()) return -1;
        try {
            return Integer.parseInt(t.substring(0, 2)) * 60 + Integer.parseInt(t.substring(3, 5));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String plus(String hhmm, int deltaMinutes) {
        int m = minutes(hhmm);
        if (m < 0) return "";
        // The double modulo keeps negative sums in range. For example, "00:10" minus 30 gives (10
        // - 30) % 1440 = -20, then +1440 and % 1440 gives 1420, which is "23:40". The result
        // therefore wraps within one day and never carries a date change.
        int r = ((m + deltaMinutes) % 1440 + 1440) % 1440;
        return String.format(Locale.US, "%02d:%02d", r / 60, r % 60);
    }

    static int nowMinutes() {
        Calendar c = today();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** The day's zmanim from the times database, or null. */
    static JSONObject zmanim(Context ctx, Calendar cal) {
        try {
            JSONObject db = TimesDatabase.times(ctx);
            JSONObject entry = TimesDatabase.entry(db, cal);
            return entry != null ? entry.optJSONObject("times") : null;
        } catch (Exception e) {
            Log.e(TAG, "No zmanim for " + dateKey(cal), e);
            return null;
        }
    }

    /** One field of a zmanim object, formatted to HH:MM. */
    static String zman(JSONObject o, String field) {
        if (o == null) return "";
        return hhmm(o.optString(field, ""));
    }

    /* ----------------------------------------------------------- weekday prayers */

    /**
     * Weekday Shacharit, Mincha and Maariv: Shacharit from the cached
     * synagogue schedule, Mincha and Maariv as minute offsets around sunset,
     * with defaults when nothing is cached.
     */
    static String[] weekdayPrayers(Context ctx, JSONObject times) {
        JSONObject db = readJson(ctx, DAILY_PREFS, DAILY_KEY);
        String sunset = zman(times, "sunset");

        String shacharit = "07:30";
        int minchaOffset = 30;
        int maarivOffset = 15;
        if (db != null) {
            String s = db.optString("shacharit", "");
            // A JSON null comes back from optString as the text "null", so it is rejected like an
            // empty value.
            if (!s.isEmpty() && !"null".equals(s)) shacharit = s;
            // The -1 fallback also means a negative value from the server is ignored and the
            // default kept.
            int m = db.optInt("minchaMinutesBeforeSunset", -1);
            if (m >= 0) minchaOffset = m;
            int v = db.optInt("maarivMinutesAfterSunset", -1);
            if (v >= 0) maarivOffset = v;
        }

        return new String[] {
                hhmm(shacharit),
                plus(sunset, -minchaOffset),
                plus(sunset, maarivOffset),
        };
    }

    /** Refresh the synagogue's weekday prayer times from the server. */
    static void refreshWeekday(Context ctx) {
        JSONObject d = fetch(ctx, "/api/public/prayer-times");
        // Only a successful fetch overwrites the cache, so a failed refresh keeps the last good
        // schedule.
        if (d != null) writeJson(ctx, DAILY_PREFS, DAILY_KEY, d);
    }

    /** Refresh the synagogue's Shabbat prayer times from the server. */
    static void refreshShabbat(Context ctx) {
        JSONObject d = fetch(ctx, "/api/public/prayer-times/shabbat");
        if (d != null) writeJson(ctx, SHABBAT_PREFS, SHABBAT_KEY, d);
    }

    /** The day's prayers as {label, hhmm} rows; rows without a valid time
     *  are dropped. Friday lists Shacharit and Erev Shabbat Mincha, Saturday
     *  takes its times from the Shabbat schedule. */
    static List<String[]> prayersOn(Context ctx, Calendar cal) {
        List<String[]> all = new ArrayList<>();
        int dow = cal.get(Calendar.DAY_OF_WEEK); // 1 = Sunday ... 7 = Saturday
        JSONObject times = zmanim(ctx, cal);
        String[] weekday = weekdayPrayers(ctx, times);

        if (dow == Calendar.SATURDAY) {
            Shabbat s = shabbat(ctx, cal);
            all.add(new String[] {"שחרית", s.shacharit});
            all.add(new String[] {"מנחה", s.mincha});
            all.add(new String[] {"ערבית", s.maariv});
        } else if (dow == Calendar.FRIDAY) {
            Shabbat s = shabbat(ctx, cal);
            all.add(new String[] {"שחרית", weekday[0]});
            all.add(new String[] {"מנחה ערב שבת", s.minchaFriday});
        } else {
            all.add(new String[] {"שחרית", weekday[0]});
            all.add(new String[] {"מנחה", weekday[1]});
            all.add(new String[] {"ערבית", weekday[2]});
        }

        List<String[]> out = new ArrayList<>();
        // A row whose time does not parse is dropped. Without a sunset, for example, weekday
        // Mincha and Maariv become "" and vanish.
        for (String[] a : all) if (minutes(a[1]) >= 0) out.add(a);
        return out;
    }

    static final class Prayer {
        String label;
        String time;          // local start-of-prayer clock
        int minutesUntil;
        boolean tomorrow;     // today is over: the next one is tomorrow's first prayer
    }

    /**
     * The next prayer after the given moment: the first of the day's prayers
     * still ahead, otherwise the first prayer of the following day, or null
     * when there is none.
     */
    static Prayer nextPrayer(Context ctx, long nowMillis) {
        Calendar today = Calendar.getInstance(HanukkahCalendar.TZ);
        today.setTimeInMillis(nowMillis);
        int now = today.get(Calendar.HOUR_OF_DAY) * 60 + today.get(Calendar.MINUTE);

        // This takes the first row later than now in list order, not the earliest time. prayersOn
        // must keep its rows in chronological order for this to be right.
        for (String[] s : prayersOn(ctx, today)) {
            int m = minutes(s[1]);
            // Strictly greater, so a prayer starting in the current minute already counts as
            // passed.
            if (m > now) {
                Prayer p = new Prayer();
                p.label = s[0];
                p.time = s[1];
                p.minutesUntil = m - now;
                return p;
            }
        }
        // The last prayer is over: the next one is tomorrow's first.
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DATE, 1);
        List<String[]> tomorrowPrayers = prayersOn(ctx, tomorrow);
        // Returns null only when tomorrow has no prayer with a valid time.
        if (tomorrowPrayers.isEmpty()) return null;
        Prayer p = new Prayer();
        p.label = tomorrowPrayers.get(0)[0];
        p.time = tomorrowPrayers.get(0)[1];
        // The wait runs to midnight plus tomorrow's time. At 22:00 (1320) with a 07:30 (450) first
        // prayer, the wait is 1440 - 1320 + 450 = 570 minutes.
        p.minutesUntil = 24 * 60 - now + minutes(p.time);
        p.tomorrow = true;
        return p;
    }

    /* ------------------------------------------------------------------ shabbat */

    /** Times and readings of one Shabbat. */
    static final class Shabbat {
        Calendar friday, saturday;
        String parsha = "";
        String verse = "";            // weekly pasuk (parsha-verses.json)
        String haftarahRef = "";      // e.g. "ירמיהו כג:ט-כד:י"
        String haftarahName = "";
        String special = "";          // special-Shabbat name (שבת שובה, …), else ""
        String candles = "";          // lighting time
        String fridaySunset = "";
        String exit = "";             // end of Shabbat
        String rabbeinuTam = "";
        String minchaFriday = "";
        String shacharit = "";
        String mincha = "";
        String maariv = "";
        String saturdaySunset = "";
    }

    private static String cacheKey = null;
    private static Shabbat cached = null;

    /** The Shabbat of cal's week: on Saturday the current one, otherwise the
     *  coming one. The result is cached by Friday's date, the zmanim
     *  generation and the cached synagogue schedule. */
    static synchronized Shabbat shabbat(Context ctx, Calendar cal) {
        Calendar friday = (Calendar) cal.clone();
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        if (dow == Calendar.SATURDAY) friday.add(Calendar.DATE, -1);
        else friday.add(Calendar.DATE, (Calendar.FRIDAY - dow + 7) % 7);
        Calendar saturday = (Calendar) friday.clone();
        saturday.add(Calendar.DATE, 1);

        JSONObject db = readJson(ctx, SHABBAT_PREFS, SHABBAT_KEY);
        // The key holds the whole cached schedule and the zmanim generation. A refreshed schedule
        // or a new generation rebuilds the entry, while the same week reuses the one shared
        // instance, which callers must not modify.
        String key = dateKey(friday) + "|" + CityZmanim.generation()
                + (db != null ? db.toString() : "");
        if (key.equals(cacheKey) && cached != null) return cached;

        Shabbat s = new Shabbat();
        s.friday = friday;
        s.saturday = saturday;

        JSONObject fri = zmanim(ctx, friday);
        JSONObject sat = zmanim(ctx, saturday);

        s.fridaySunset = zman(fri, "sunset");
        s.candles = plus(s.fridaySunset, -HanukkahCalendar.fridayOffsetMinutes());
        s.exit = zman(sat, "tzeit85deg");
        // The 42-minute tzeit is used only when the 85-degree value is missing.
        if (s.exit.isEmpty()) s.exit = zman(sat, "tzeit42min");
        s.rabbeinuTam = zman(sat, "tzeit72min");
        s.saturdaySunset = zman(sat, "sunset");

        // Erev Shabbat Mincha: a fixed time if set, otherwise minutes before
        // candle lighting.
        if (db != null && !db.isNull("erevShabbatMinchaTime")
                && !db.optString("erevShabbatMinchaTime").isEmpty()) {
            s.minchaFriday = hhmm(db.optString("erevShabbatMinchaTime"));
        } else if (db != null && !db.isNull("erevShabbatMinchaMinutesBeforeEntry")) {
            int m = db.optInt("erevShabbatMinchaMinutesBeforeEntry", 40);
            // The offset is counted before candle lighting, i.e. the lighting offset plus m before
            // sunset. With sunset 19:00, a lighting offset of 20 and m = 40, Mincha would be
            // 18:00.
            s.minchaFriday = plus(s.fridaySunset, -(HanukkahCalendar.fridayOffsetMinutes() + m));
        } else {
            s.minchaFriday = plus(s.fridaySunset, -(HanukkahCalendar.fridayOffsetMinutes() + 10));
        }
        s.shacharit = (db != null && !db.isNull("shacharit") && !db.optString("shacharit").isEmpty())
                ? hhmm(db.optString("shacharit")) : "07:30";
        if (db != null && !db.isNull("minchaTime") && !db.optString("minchaTime").isEmpty()) {
            s.mincha = hhmm(db.optString("minchaTime"));
        } else {
            int m = (db != null && !db.isNull("minchaMinutesBeforeEntry"))
                    ? db.optInt("minchaMinutesBeforeEntry", 90) : 90;
            // These minutes are counted back from the end of Shabbat, not from sunset. With exit
            // 20:10 and the default 90, Mincha is 18:40. If exit is empty, the result is "" and
            // the row is dropped.
            s.mincha = plus(s.exit, -m);
        }
        if (db != null && !db.isNull("maarivTime") && !db.optString("maarivTime").isEmpty()) {
            s.maariv = hhmm(db.optString("maarivTime"));
        } else {
            int m = (db != null && !db.isNull("maarivMinutesBeforeEntry"))
                    ? db.optInt("maarivMinutesBeforeEntry", 15) : 15;
            s.maariv = plus(s.exit, -m);
        }

        s.parsha = parsha(ctx, saturday);
        s.verse = verse(ctx, s.parsha);
        // A special haftarah replaces the parsha's own haftarah even when its reference is empty.
        String[] special = specialHaftarah(ctx, saturday);
        if (special != null) {
            s.special = special[0];
            s.haftarahRef = special[1];
            s.haftarahName = special[2];
        } else {
            String[] hr = haftarah(ctx, s.parsha);
            if (hr != null) { s.haftarahRef = hr[0]; s.haftarahName = hr[1]; }
        }

        cacheKey = key;
        cached = s;
        return s;
    }

    /**
     * One line about the week's Shabbat: special name and parsha, followed
     * on Saturday by the end of Shabbat and on other days by candle
     * lighting. Empty on any error.
     */
    static String weekLine(Context ctx, Calendar now) {
        try {
            Shabbat s = shabbat(ctx, now);
            String special = s.special.isEmpty() ? "" : s.special + ", ";
            String parsha = s.parsha.isEmpty() ? "" : "פרשת " + s.parsha;
            int dow = now.get(Calendar.DAY_OF_WEEK);
            if (dow == Calendar.SATURDAY) {
                return special + parsha
                        + (s.exit.isEmpty() ? "" : ": צאת השבת " + s.exit);
            }
            // On Friday the lighting is "today", and on other weekdays it is "on Friday".
            String yom = (dow == Calendar.FRIDAY) ? "היום" : "ביום שישי";
            return special + parsha
                    + (s.candles.isEmpty() ? "" : ": הדלקת נרות " + yom + " " + s.candles);
        } catch (Exception e) {
            Log.e(TAG, "weekLine", e);
            return "";
        }
    }

    private static JSONObject parshiotJson;
    private static JSONObject haftarahJson;
    private static JSONObject versesJson;

    private static synchronized JSONObject asset(Context ctx, String path) {
        try {
            // These three are read often - cache them so they are parsed
            // once. A caught failure does not write into the cache, so a
            // later call tries again.
            if ("parshiot.json".equals(path)) {
                if (parshiotJson == null) parshiotJson = new JSONObject(readAsset(ctx, path));
                return parshiotJson;
            }
            if ("parsha-haftarah-mapping.json".equals(path)) {
                if (haftarahJson == null) haftarahJson = new JSONObject(readAsset(ctx, path));
                return haftarahJson;
            }
            if ("parsha-verses.json".equals(path)) {
                if (versesJson == null) versesJson = new JSONObject(readAsset(ctx, path));
                return versesJson;
            }
            // Paths other than the three cached ones are read and parsed on every call.
            return new JSONObject(readAsset(ctx, path));
        } catch (Exception e) {
            Log.e(TAG, "Cannot read " + path, e);
            // On failure an empty object is returned, so callers' optJSONObject yields null and
            // they return "" or null.
            return new JSONObject();
        }
    }

    static String readAsset(Context ctx, String path) throws IOException {
        InputStream in = ctx.getAssets().open(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Parsha for a Shabbat, from the dated parshiot.json. If the Shabbat has
     *  no entry, the entry of the Shabbat a week earlier is used. */
    static String parsha(Context ctx, Calendar saturday) {
        JSONObject p = asset(ctx, "parshiot.json").optJSONObject("parshiot");
        if (p == null) return "";
        Calendar c = (Calendar) saturday.clone();
        // This tries the Shabbat's own date, then exactly one week earlier.
        for (int i = 0; i < 2; i++) {
            String name = p.optString(dateKey(c), "");
            if (!name.isEmpty()) return normalizeParsha(name);
            c.add(Calendar.DATE, -7);
        }
        return "";
    }

    /** Normalizes spacing and splits run-together double parsha names. */
    static String normalizeParsha(String raw) {
        // The maqaf becomes a space and runs of whitespace collapse before matching. The output
        // forms must match the keys in parsha-verses.json and parsha-haftarah-mapping.json.
        String s = raw.trim().replace('\u05BE', ' ').replaceAll("\\s+", " ");
        String[][] pairs = {
                {"נצביםוילך", "נצבים וילך"},
                {"ויקהלפקודי", "ויקהל פקודי"},
                {"תזריעמצרע", "תזריע מצרע"},
                {"אחרימותקדשים", "אחרי מות קדשים"},
                {"אחרי מותקדשים", "אחרי מות קדשים"},
                {"בהרבחקתי", "בהר בחוקתי"},
                {"מטותמסעי", "מטות מסעי"},
                {"שלחלך", "שלח לך"},
                {"כיתצא", "כי תצא"},
                {"כיתבוא", "כי תבוא"},
                {"לךלך", "לך לך"},
        };
        for (String[] p : pairs) {
            if (s.contains(p[0])) s = s.replace(p[0], p[1]);
        }
        // A replacement can leave a double space next to an existing one, so the string is
        // collapsed again.
        return s.replaceAll("\\s+", " ").trim();
    }

    /** The week's verse from parsha-verses.json by parsha, "" when missing. */
    static String verse(Context ctx, String parsha) {
        if (parsha == null || parsha.isEmpty()) return "";
        JSONObject v = asset(ctx, "parsha-verses.json").optJSONObject("verses");
        if (v == null) return "";
        String verse = v.optString(parsha, "");
        if (verse.isEmpty()) {
            // a double parsha falls back to the entry of its first name
            String first = parsha.split("\\s+")[0];
            // Any multi-word name falls back to its first word, including a single parsha written
            // as two words.
            if (parsha.split("\\s+").length > 1) verse = v.optString(first, "");
        }
        return verse;
    }

    /** Haftarah for a parsha from parsha-haftarah-mapping.json as
     *  {reference, name}, or null when the parsha is not in the mapping. */
    static String[] haftarah(Context ctx, String parsha) {
        if (parsha == null || parsha.isEmpty()) return null;
        JSONObject mapping = asset(ctx, "parsha-haftarah-mapping.json").optJSONObject("mapping");
        if (mapping == null) return null;

        JSONObject m = mapping.optJSONObject(parsha);
        if (m == null) {
            // a double parsha falls back to the first of its words found
            for (String part : parsha.split("\\s+")) {
                m = mapping.optJSONObject(part.trim());
                if (m != null) break;
            }
        }
        if (m == null) return null;
        return new String[] {m.optString("reference", ""), m.optString("name", "")};
    }

    /** A special Shabbat's haftarah, from the note in parshiot.json#haftarot
     *  and the special_shabbatot mapping. Returns {special name, reference,
     *  haftarah name}, or null when the Shabbat has no special haftarah. */
    static String[] specialHaftarah(Context ctx, Calendar saturday) {
        JSONObject haftarot = asset(ctx, "parshiot.json").optJSONObject("haftarot");
        String note = haftarot != null ? haftarot.optString(dateKey(saturday), "") : "";
        // A note without '|' carries no occasion, so the Shabbat has no special haftarah.
        int bar = note.indexOf('|');
        if (bar < 0) return null;
        String occasion = note.substring(bar + 1).trim();

        String name = null;
        // Order matters because these are substring tests. "Chanukah Day 8" must come before the
        // general Chanukah case. A note naming both Chanukah and Rosh Chodesh yields Chanukah.
        if (occasion.contains("Chanukah Day 8")) {
            return new String[] {"שבת חנוכה", "מלכים א ז:מ-נ", "ויעש חירום"};
        } else if (occasion.startsWith("Pinchas")) {
            return new String[] {"", "ירמיהו א:א-ב:ג", "דברי ירמיהו"};
        } else if (occasion.startsWith("Matot")) {
            // Matot gets no special entry, so the parsha mapping supplies its haftarah.
            return null;
        } else if (occasion.contains("Machar Chodesh")) {
            return new String[] {"שבת מחר חודש", "שמואל א כ:יח-מב", "ויאמר לו יהונתן"};
        } else if (occasion.contains("Chanukah")) {
            name = "שבת חנוכה";
        } else if (occasion.contains("Shekalim")) { name = "שבת שקלים"; }
        else if (occasion.contains("Zachor")) { name = "שבת זכור"; }
        else if (occasion.contains("Parah")) { name = "שבת פרה"; }
        else if (occasion.contains("HaChodesh")) { name = "שבת החודש"; }
        else if (occasion.contains("HaGadol")) { name = "שבת הגדול"; }
        else if (occasion.contains("Shuva")) { name = "שבת שובה"; }
        else if (occasion.contains("Rosh Chodesh")) { name = "שבת ראש חודש"; }
        if (name == null) return null;

        JSONObject sp = asset(ctx, "parsha-haftarah-mapping.json").optJSONObject("special_shabbatot");
        JSONObject m = sp != null ? sp.optJSONObject(name) : null;
        // The name is known but the mapping has no entry. The name is still returned, with empty
        // reference and name.
        if (m == null) return new String[] {name, "", ""};
        return new String[] {name, m.optString("reference", ""), m.optString("name", "")};
    }

    /* -------------------------------------------------------------------- omer */

    /** Hebrew date of a moment, advancing to the next day after sunset. */
    static int[] hebrewDay(long epochMillis) {
        long rd = HanukkahCalendar.rdFromMillis(epochMillis);
        long sunsetToday = HanukkahCalendar.sunEventMillis(rd, HanukkahCalendar.ZENITH_SUNSET);
        return HanukkahCalendar.hebrewFromRd(epochMillis >= sunsetToday ? rd + 1 : rd);
    }

    /** Day of the omer count for a moment, or 0 outside the count. */
    static int omerDay(long epochMillis) {
        int[] hd = hebrewDay(epochMillis);
        // hd[1] is taken as the month and hd[2] as the day. Month 7 day 16 is day 1. Month 8 day d
        // is d + 15, which assumes month 7 day 30 gives 15. Month 9 day 5 is day 49.
        if (hd[1] == 7 && hd[2] >= 16) return hd[2] - 15;
        if (hd[1] == 8) return hd[2] + 15;
        if (hd[1] == 9 && hd[2] <= 5) return hd[2] + 44;
        return 0;
    }

    /* --------------------------------------------------------------- plumbing */

    static JSONObject readJson(Context ctx, String prefs, String key) {
        try {
            // A missing, empty or unparsable value all give null.
            String s = ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(key, null);
            if (s != null && !s.isEmpty()) return new JSONObject(s);
        } catch (Exception ignored) {}
        return null;
    }

    static void writeJson(Context ctx, String prefs, String key, JSONObject obj) {
        SharedPreferences.Editor e = ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit();
        e.putString(key, obj.toString());
        // The write time is stored alongside the data under key + "_time".
        e.putLong(key + "_time", System.currentTimeMillis());
        e.apply();
    }

    /** GET site + endpoint?synagogueId=..., null on any failure. */
    static JSONObject fetch(Context ctx, String path) {
        try {
            String synagogueId = ApiConfig.getSynagogueId(ctx);
            // Without a synagogue id no request is made, and the cached copy stays as it is.
            if (synagogueId == null || synagogueId.isEmpty()) return null;
            String base = ApiConfig.getApiBaseUrl(ctx);
            String sep = path.contains("?") ? "&" : "?";
            String urlString = base + path + sep + "synagogueId="
                    + URLEncoder.encode(synagogueId, "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setRequestProperty("Content-Type", "application/json");
            // This header asks ngrok to skip its browser warning page, so the JSON arrives
            // directly.
            if (base.contains("ngrok")) {
                conn.setRequestProperty("ngrok-skip-browser-warning", "true");
            }
            // Only 200 is accepted; any other status returns null without reading the body.
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                return null;
            }
            Scanner sc = new Scanner(conn.getInputStream(), "UTF-8");
            // The "\A" delimiter makes the whole stream one token. An empty body throws here, and
            // the catch returns null.
            String body = sc.useDelimiter("\\A").next();
            sc.close();
            conn.disconnect();
            return new JSONObject(body);
        } catch (Exception e) {
            Log.w(TAG, "fetch " + path + " failed: " + e.getMessage());
            return null;
        }
    }
}
