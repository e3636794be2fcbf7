/*
 * Part of a stand-in for the synagogue's server, for running and testing the app here: computes
 * a city's zmanim packs with kosherjava zmanim (the astronomy and the Hebrew calendar), in the
 * format that TimesDatabase and HolidayCalendar read. BoardServer serves them from today on; main
 * writes one city's pair to files, which is how src/main/assets/times-database.json and
 * holidays.json are made:
 *
 *   java stubs.server.ZmanimPacks 32.81303 34.99928 30 2026-09-01 2027-12-31 \
 *       src/main/assets/times-database.json src/main/assets/holidays.json
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.kosherjava.zmanim.AstronomicalCalendar;
import com.kosherjava.zmanim.ComplexZmanimCalendar;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;
import com.kosherjava.zmanim.util.GeoLocation;

/**
 * The times pack {"times": {"yyyy-MM-dd": {"times": {key: "HH:mm"}}}} and the holidays pack
 * {"seasons": [{"displayFrom", "displayUntil", "days": [...]}]} of one place.
 */
public final class ZmanimPacks {

    /** Every time in the packs is Israel's wall-clock time. */
    static final TimeZone TZ = TimeZone.getTimeZone("Asia/Jerusalem");

    /** A season shows on the board from this many days before its first day. */
    private static final int DISPLAY_DAYS_BEFORE = 7;

    /*
     * The days of each season: offset in days from the anchor date, display name, prayerType,
     * phase. In Israel every Yom Tov but Rosh Hashanah is one day.
     */
    private static final String[][] TISHREI = {     // anchor: 1 Tishrei
            {"-1", "ערב ראש השנה", "rosh_hashanah", "erev"},
            {"0", "ראש השנה א׳", "rosh_hashanah", "yom_tov"},
            {"1", "ראש השנה ב׳", "rosh_hashanah", "yom_tov"},
            {"8", "ערב יום כיפור", "yom_kippur", "erev"},
            {"9", "יום כיפור", "yom_kippur", "yom_tov"},
            {"13", "ערב סוכות", "sukkot", "erev"},
            {"14", "סוכות", "sukkot", "yom_tov"},
            {"15", "סוכות ב׳ (חוה״מ)", "sukkot_chol_hamoed", "chol_hamoed"},
            {"16", "סוכות ג׳ (חוה״מ)", "sukkot_chol_hamoed", "chol_hamoed"},
            {"17", "סוכות ד׳ (חוה״מ)", "sukkot_chol_hamoed", "chol_hamoed"},
            {"18", "סוכות ה׳ (חוה״מ)", "sukkot_chol_hamoed", "chol_hamoed"},
            {"19", "סוכות ו׳ (חוה״מ)", "sukkot_chol_hamoed", "chol_hamoed"},
            {"20", "הושענא רבה", "sukkot_chol_hamoed", "chol_hamoed"},
            {"21", "שמיני עצרת ושמחת תורה", "shmini_atzeret", "yom_tov"},
    };
    private static final String[][] PESACH = {      // anchor: 15 Nisan
            {"-1", "ערב פסח", "pesach", "erev"},
            {"0", "פסח", "pesach", "yom_tov"},
            {"1", "פסח ב׳ (חוה״מ)", "pesach_chol_hamoed", "chol_hamoed"},
            {"2", "פסח ג׳ (חוה״מ)", "pesach_chol_hamoed", "chol_hamoed"},
            {"3", "פסח ד׳ (חוה״מ)", "pesach_chol_hamoed", "chol_hamoed"},
            {"4", "פסח ה׳ (חוה״מ)", "pesach_chol_hamoed", "chol_hamoed"},
            {"5", "פסח ו׳ (חוה״מ)", "pesach_chol_hamoed", "chol_hamoed"},
            {"6", "שביעי של פסח", "pesach", "yom_tov"},
    };
    private static final String[][] SHAVUOT = {     // anchor: 6 Sivan
            {"-1", "ערב שבועות", "shavuot", "erev"},
            {"0", "שבועות", "shavuot", "yom_tov"},
    };

    private ZmanimPacks() {
    }

    /** The zmanim of every day from {@code from} to {@code until}, both included. */
    public static JSONObject times(double latitude, double longitude, LocalDate from,
            LocalDate until) throws JSONException {
        ComplexZmanimCalendar zc = calendar(latitude, longitude);
        JSONObject days = new JSONObject();
        for (LocalDate d = from; !d.isAfter(until); d = d.plusDays(1)) {
            setDate(zc, d);
            Date sunset = zc.getSunset();
            JSONObject t = new JSONObject();
            t.put("alotHaShachar", hhmm(zc.getAlos16Point1Degrees()));
            t.put("misheyakir", hhmm(zc.getMisheyakir11Point5Degrees()));
            t.put("sunrise", hhmm(zc.getSunrise()));
            t.put("sofZmanShmaMGA", hhmm(zc.getSofZmanShmaMGA()));
            t.put("sofZmanShma", hhmm(zc.getSofZmanShmaGRA()));
            t.put("sofZmanTfilla", hhmm(zc.getSofZmanTfilaGRA()));
            t.put("chatzot", hhmm(zc.getChatzos()));
            t.put("minchaGedola", hhmm(zc.getMinchaGedola()));
            t.put("minchaKetana", hhmm(zc.getMinchaKetana()));
            t.put("plagHaMincha", hhmm(zc.getPlagHamincha()));
            t.put("sunset", hhmm(sunset));
            t.put("tzeit42min", hhmm(AstronomicalCalendar.getTimeOffset(sunset, 42 * 60_000L)));
            t.put("tzeit85deg", hhmm(zc.getTzaisGeonim8Point5Degrees()));
            t.put("tzeit72min", hhmm(zc.getTzais72()));
            days.put(d.toString(), new JSONObject().put("times", t));
        }
        return new JSONObject()
                .put("_comment",
                        "Zmanim, computed with kosherjava zmanim by stubs.server.ZmanimPacks")
                .put("times", days);
    }

    /**
     * The Tishrei, Pesach and Shavuot seasons that have a day from {@code from} to
     * {@code until}, each whole. Candle lighting is {@code candleOffsetMinutes} before sunset,
     * or at nightfall (8.5 degrees) when the day itself is Yom Tov or Shabbat; havdalah is at
     * nightfall on the last day of Yom Tov, unless Shabbat follows.
     */
    public static JSONObject holidays(double latitude, double longitude, int candleOffsetMinutes,
            LocalDate from, LocalDate until) throws JSONException {
        ComplexZmanimCalendar zc = calendar(latitude, longitude);
        JSONArray seasons = new JSONArray();
        int lastYear = new JewishDate(until).getJewishYear() + 1;
        for (int year = new JewishDate(from).getJewishYear(); year <= lastYear; year++) {
            addSeason(seasons, zc, candleOffsetMinutes, from, until,
                    new JewishCalendar(year, JewishDate.TISHREI, 1).getLocalDate(), TISHREI);
            addSeason(seasons, zc, candleOffsetMinutes, from, until,
                    new JewishCalendar(year, JewishDate.NISSAN, 15).getLocalDate(), PESACH);
            addSeason(seasons, zc, candleOffsetMinutes, from, until,
                    new JewishCalendar(year, JewishDate.SIVAN, 6).getLocalDate(), SHAVUOT);
        }
        return new JSONObject()
                .put("_comment",
                        "Holidays, computed with kosherjava zmanim by stubs.server.ZmanimPacks")
                .put("seasons", seasons);
    }

    private static void addSeason(JSONArray seasons, ComplexZmanimCalendar zc,
            int candleOffsetMinutes, LocalDate from, LocalDate until, LocalDate anchor,
            String[][] layout) throws JSONException {
        LocalDate first = anchor.plusDays(Integer.parseInt(layout[0][0]));
        LocalDate last = anchor.plusDays(Integer.parseInt(layout[layout.length - 1][0]));
        if (last.isBefore(from) || first.isAfter(until)) {
            return;
        }
        List<LocalDate> yomTov = new ArrayList<>();
        for (String[] day : layout) {
            if ("yom_tov".equals(day[3])) {
                yomTov.add(anchor.plusDays(Integer.parseInt(day[0])));
            }
        }
        JSONArray days = new JSONArray();
        for (String[] day : layout) {
            LocalDate date = anchor.plusDays(Integer.parseInt(day[0]));
            boolean holy = yomTov.contains(date);
            boolean friday = date.getDayOfWeek() == DayOfWeek.FRIDAY;
            boolean saturday = date.getDayOfWeek() == DayOfWeek.SATURDAY;
            boolean yomTovNext = yomTov.contains(date.plusDays(1));
            setDate(zc, date);
            Object candles = JSONObject.NULL;
            if (yomTovNext || friday) {
                candles = (holy || saturday) && !friday
                        ? hhmm(zc.getTzaisGeonim8Point5Degrees())
                        : hhmm(AstronomicalCalendar.getTimeOffset(zc.getSunset(),
                                -candleOffsetMinutes * 60_000L));
            }
            Object havdalah = holy && !yomTovNext && !friday
                    ? hhmm(zc.getTzaisGeonim8Point5Degrees()) : JSONObject.NULL;
            days.put(new JSONObject()
                    .put("date", date.toString())
                    .put("displayName", day[1])
                    .put("prayerType", day[2])
                    .put("phase", day[3])
                    .put("candleLighting", candles)
                    .put("havdalah", havdalah));
        }
        seasons.put(new JSONObject()
                .put("displayFrom", first.minusDays(DISPLAY_DAYS_BEFORE).toString())
                .put("displayUntil", last.toString())
                .put("days", days));
    }

    private static ComplexZmanimCalendar calendar(double latitude, double longitude) {
        return new ComplexZmanimCalendar(new GeoLocation("", latitude, longitude, 0, TZ));
    }

    private static void setDate(ComplexZmanimCalendar zc, LocalDate date) {
        Calendar c = Calendar.getInstance(TZ);
        c.clear();
        c.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), 12, 0);
        zc.setCalendar(c);
    }

    /** Israel's wall-clock time of t, to the nearest minute. */
    static String hhmm(Date t) {
        Calendar c = Calendar.getInstance(TZ);
        c.setTimeInMillis(t.getTime() + 30_000L);
        return String.format(Locale.US, "%02d:%02d",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * Writes one place's packs: latitude longitude candleOffsetMinutes from until timesFile
     * holidaysFile (dates as yyyy-MM-dd, both included).
     */
    public static void main(String[] args) throws IOException, JSONException {
        double latitude = Double.parseDouble(args[0]);
        double longitude = Double.parseDouble(args[1]);
        int candleOffsetMinutes = Integer.parseInt(args[2]);
        LocalDate from = LocalDate.parse(args[3]);
        LocalDate until = LocalDate.parse(args[4]);
        Files.write(Paths.get(args[5]), times(latitude, longitude, from, until).toString()
                .getBytes(StandardCharsets.UTF_8));
        Files.write(Paths.get(args[6]), holidays(latitude, longitude, candleOffsetMinutes,
                from, until).toString().getBytes(StandardCharsets.UTF_8));
    }
}
