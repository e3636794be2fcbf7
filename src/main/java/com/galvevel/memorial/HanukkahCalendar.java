package com.galvevel.memorial;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Chanukah schedule from the Hebrew calendar and local sunset.
 *
 * <p>The civil calendar is consulted only for the candidate year and for the current
 * civil day. Lighting times are derived from the actual sunset (or nightfall) at the
 * configured location.</p>
 */
public final class HanukkahCalendar {

    /** Days before the first candle during which the countdown is shown. */
    public static final int COUNTDOWN_DAYS = 7;

    /**
     * Fixed 86,400,000 ms. It is only used with UTC arithmetic, so daylight-saving changes never
     * shift it.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * Added to the day count from hebrewCalendarElapsedDays to turn it into a Rata Die.
     */
    private static final long HEBREW_EPOCH_RD = -1_373_427L;
    /** Rata Die of January 1, 1970. */
    private static final long UNIX_EPOCH_RD = 719_163L;
    /**
     * Civil days (today, countdown days, the season's civil year) are counted in this zone,
     * whatever the device's own zone is.
     */
    public static final TimeZone TZ  = TimeZone.getTimeZone("Asia/Jerusalem");
    // ---- User location ----
    /** Haifa, the default location. */
    static final double HAIFA_LATITUDE = 32.81303;
    static final double HAIFA_LONGITUDE = 34.99928;
    /** Standard sunset zenith (refraction and solar radius included). */
    static final double ZENITH_SUNSET = 90.833;
    /** Nightfall (tzeit) zenith, used for the Saturday evening lighting. */
    static final double ZENITH_TZEIT = 98.5;
    /**
     * Default lighting time on erev shabbat: sunset minus this many minutes.
     * With 0 the Friday lighting coincides with sunset itself.
     */
    static final int HAIFA_FRIDAY_OFFSET_MINUTES = 30;

    // Current location, shared by all callers; changed through setLocation().
    private static volatile double latitude = HAIFA_LATITUDE;
    private static volatile double longitude = HAIFA_LONGITUDE;
    private static volatile int fridayOffsetMinutes = HAIFA_FRIDAY_OFFSET_MINUTES;

    private static final String[] MONTHS = {"תשרי", "חשוון", "כסלו", "טבת", "שבט", "אדר",
            "אדר ב׳", "ניסן", "אייר", "סיוון", "תמוז", "אב", "אלול"};

    private HanukkahCalendar() {}

    /** Sets the board's location and the erev shabbat lighting offset. */
    static void setLocation(double lat, double lon, int fridayOffset) {
        latitude = lat;
        longitude = lon;
        fridayOffsetMinutes = fridayOffset;
    }

    static int fridayOffsetMinutes() { return fridayOffsetMinutes; }

    /** Debug override of the moment being evaluated. 0 = use the real clock. */
    public static volatile long debugNowMillis = 0;

    public static long now() {
        // Zero means "not set", so the epoch instant itself can't be simulated.
        return debugNowMillis != 0 ? debugNowMillis : System.currentTimeMillis();
    }

    public enum Phase { NONE, COUNTDOWN, HANUKKAH }

    public static final class Status {
        /** Where we stand: outside the season / countdown to Chanukah / Chanukah itself. */
        public Phase phase = Phase.NONE;

        // ---- Countdown ----
        public int daysUntil;            // full civil days until the first Chanukah night

        // ---- Hanukkah ----
        /** How many candles have been lit so far (1-8). */
        public int candles;
        /** Candle count of the next lighting (0 = no further lighting). */
        public int nextCandles;
        /** Whether the current candle count was lit on the current civil evening. */
        public boolean litThisEvening;
        /** Day of the week of the next lighting (1 = Sunday ... 7 = Saturday). */
        public int nextLightingDayOfWeek;
        public long nextLightingMillis;  // absolute time of the next lighting (0 = end of season)
        public long lastLightingMillis;  // absolute time of the most recent lighting

        /** Civil date {y, m, d} of the evening of the first candle (24 Kislev). */
        public int[] firstCandleDate;

        public boolean isVisible() {
            return phase != Phase.NONE;
        }

        /** The eighth day itself, after the night of the eighth candle ("zot Chanukah"). */
        public boolean isZotChanukah() {
            return phase == Phase.HANUKKAH && candles == 8 && !litThisEvening;
        }
    }

    public static Status getStatus() {
        return getStatus(now());
    }

    public static Status getStatus(long nowMs) {
        int[] civil = civilFields(nowMs);
        int y = civil[0];
        // Chanukah of the previous civil year may still be running in early January,
        // so it is checked before the current year's.
        for (int year = y - 1; year <= y; year++) {
            Status s = statusForYear(year, nowMs);
            if (s.phase != Phase.NONE) {
                return s;
            }
        }
        return new Status();
    }

    /** Whether there is anything to show (countdown or Chanukah). */
    public static boolean isInSeason() {
        return getStatus().isVisible();
    }

    static Status statusForYear(int civilYear, long nowMs) {
        Status s = new Status();

        // Callers pass a civil year. Adding 3761 gives the Hebrew year that begins in that civil
        // year's autumn, and its Kislev falls in the same civil year's November or December.
        long k25 = kislev25Rd(civilYear + 3761);
        // The first night of Chanukah = the eve before that day.
        long firstEveningRd = k25 - 1;
        s.firstCandleDate = gregorianFromRd(firstEveningRd);  // the evening (night of the first candle)

        // After sunset of the eighth day the season is over.
        if (nowMs >= sunEventMillis(k25 + 7, ZENITH_SUNSET)) {
            return s;
        }

        long todayRd = rdFromMillis(nowMs);
        long firstMs = lightingMillis(firstEveningRd);

        if (nowMs < firstMs) {
            // More than COUNTDOWN_DAYS away: nothing to show yet.
            int daysUntil = (int) (firstEveningRd - todayRd);
            if (daysUntil > COUNTDOWN_DAYS) {
                return s;
            }
            s.phase = Phase.COUNTDOWN;
            s.daysUntil = daysUntil;
            s.nextLightingMillis = firstMs;
            s.nextCandles = 1;
            s.nextLightingDayOfWeek = dayOfWeek(firstEveningRd);
            return s;
        }

        // The evening of candle N is firstEveningRd + (N - 1); count the candles whose
        // lighting time has already passed.
        int candles = 1;
        // Lighting times increase day by day, so this stops at the first future lighting. The
        // result is always 1 to 8.
        while (candles < 8 && nowMs >= lightingMillis(firstEveningRd + candles)) {
            candles++;
        }

        s.phase = Phase.HANUKKAH;
        s.candles = candles;
        long nightOfLastDay = firstEveningRd + (candles - 1);  // the evening of candle `candles`
        long nextRd = firstEveningRd + candles;                // the evening of the next candle
        s.lastLightingMillis = lightingMillis(nightOfLastDay);
        // True only until civil midnight. After that the same candle count belongs to "today", not
        // "this evening".
        s.litThisEvening = todayRd == nightOfLastDay;

        // On the eighth candle the next* fields stay 0, which callers read as the end of the
        // season.
        if (candles < 8) {
            // "The next candle" - including when the current evening has already been lit.
            s.nextLightingMillis = lightingMillis(nextRd);
            s.nextCandles = candles + 1;
            s.nextLightingDayOfWeek = dayOfWeek(nextRd);
        }
        return s;
    }

    /**
     * Lighting time on the evening of a given day: on Friday at sunset minus the
     * configured offset, on Saturday at nightfall, the rest of the week at sunset.
     */
    static long lightingMillis(long eveningRd) {
        int dow = dayOfWeek(eveningRd);
        if (dow == Calendar.FRIDAY) {  // Friday - before shabbat begins
            // The offset is subtracted after rounding, so the result stays a whole minute.
            return roundToMinute(sunEventMillis(eveningRd, ZENITH_SUNSET))
                    - fridayOffsetMinutes * 60_000L;
        }
        if (dow == Calendar.SATURDAY) {  // Saturday - after shabbat ends
            return roundToMinute(sunEventMillis(eveningRd, ZENITH_TZEIT));
        }
        return roundToMinute(sunEventMillis(eveningRd, ZENITH_SUNSET));
    }

    // --- Hebrew calendar (standard formulas) ----------------------------------

    /** Days elapsed from the epoch to Tishrei 1 of the given Hebrew year. */
    static long hebrewCalendarElapsedDays(int hy) {
        // This is the month count before the year, with the molad kept in parts at 25,920 parts
        // per day.
        long monthsElapsed = floorDiv(235L * hy - 234, 19);
        long partsElapsed = 12084 + 13753 * monthsElapsed;
        long day = monthsElapsed * 29 + floorDiv(partsElapsed, 25920);
        // Postponement rule: move the new year one day later on disallowed weekdays.
        long wd = floorMod(3 * (day + 1), 7);
        if (wd < 3) {
            day += 1;
        }
        return day;
    }

    /**
     * Extra days by which the new year is postponed so that neither this year nor the
     * previous one gets an impossible length (356 or 382 days).
     */
    static int hebrewYearLengthCorrection(int hy) {
        long prev = hebrewCalendarElapsedDays(hy - 1);
        long ny = hebrewCalendarElapsedDays(hy);
        long next = hebrewCalendarElapsedDays(hy + 1);
        long diff = next - ny;
        // A 356-day year would be impossible, so this year's new year moves 2 days. A 382-day
        // previous year moves it 1 day instead.
        if (diff == 356) return 2;
        if (ny - prev == 382) return 1;
        return 0;
    }

    /**
     * The Hebrew date label for the moment - the day begins again at sunset, thus the
     * evening already belongs to the tomorrow in the Hebrew calendar.
     */
    public static String hebrewDateLabel(long nowMs) {
        long rata = rdFromMillis(nowMs);
        // After sunset the Hebrew date is already the next day's.
        if (nowMs >= sunEventMillis(rata, ZENITH_SUNSET)) rata++;
        int[] d = hebrewFromRd(rata);
        long len = hebrewNewYearRd(d[0] + 1) - hebrewNewYearRd(d[0]);
        // Regular years have 353 to 355 days and leap years 383 to 385.
        boolean leap = len > 355;
        String month = MONTHS[d[1]];
        // Index 5 is plain Adar. In a leap year it is shown as Adar I, and index 6 is Adar II.
        if (d[1] == 5 && leap) month = "אדר א׳";
        // Thousands are dropped from the year, so 785 is written as תשפ״ה.
        return gematria(d[2]) + " ב" + month + " " + gematria(d[0] % 1000);
    }

    /** Returns {Hebrew year, month index into MONTHS, day of month} for a Rata Die. */
    static int[] hebrewFromRd(long rata) {
        int[] civil = gregorianFromRd(rata);
        int month = 0;
        int civilYear = civil[0];
        int hy = civilYear + 3761;
        // The first guess is the Hebrew year that starts in this civil year's autumn. Dates before
        // its Tishrei 1 belong to the year before.
        if (rata < hebrewNewYearRd(hy)) {
            hy = civilYear + 3760;
        }
        long newYear = hebrewNewYearRd(hy);
        int yearLength = (int) (hebrewNewYearRd(hy + 1) - newYear);
        boolean leap = yearLength > 355;
        // Tishrei ... Adar (Adar I in a leap year), Adar II (0 days in a regular year), Nisan ... Elul
        int[] monthLengths = {30, 29, 30, 29, 30, leap ? 30 : 29, leap ? 29 : 0, 30, 29, 30, 29, 30, 29};
        // The last digit of the length gives the kind of year: 3 (353/383) deficient, 4 regular, 5
        // (355/385) complete.
        int kind = yearLength % 10;
        if (kind == 5) {
            monthLengths[1] = 30;  // complete year: Cheshvan has 30 days
        }
        if (kind == 3) {
            monthLengths[2] = 29;  // deficient year: Kislev has 29 days
        }
        int day = (int) (rata - newYear);
        // The index is capped at 12 (Elul), the last month.
        for (; month < 12; month++) {
            int length = monthLengths[month];
            if (day < length) {
                break;
            }
            day -= length;
        }
        return new int[]{hy, month, day + 1};
    }

    /** Hebrew numeral with geresh / gershayim; 15 and 16 are written as ט״ו and ט״ז. */
    static String gematria(int number) {
        // Expects 0 or more. 0 yields an empty string, and a negative number fails on the table
        // lookups.
        StringBuilder sb = new StringBuilder();
        for (; number >= 400; number -= 400) {
            sb.append('ת');
        }
        // After the 400 loop the remainder is below 400, so the index is 0 to 3.
        sb.append(new String[]{"", "ק", "ר", "ש"}[number / 100]);
        int rest = number % 100;
        if (rest != 15 && rest != 16) {
            sb.append(new String[]{"", "י", "כ", "ל", "מ", "נ", "ס", "ע", "פ", "צ"}[rest / 10]);
            sb.append(new String[]{"", "א", "ב", "ג", "ד", "ה", "ו", "ז", "ח", "ט"}[rest % 10]);
        } else {
            sb.append('ט');
            sb.append(rest == 15 ? 'ו' : 'ז');
        }
        // A single letter gets a geresh. Longer numbers get gershayim before the last letter, so
        // 24 becomes כ״ד.
        if (sb.length() == 1) {
            sb.append('׳');
        } else if (sb.length() > 1) {
            sb.insert(sb.length() - 1, '״');
        }
        return sb.toString();
    }

    /** Rata Die of Tishrei 1 of the given Hebrew year. */
    static long hebrewNewYearRd(int hy) {
        return hebrewCalendarElapsedDays(hy) + HEBREW_EPOCH_RD + hebrewYearLengthCorrection(hy);
    }

    /** Rata Die of 25 Kislev of the given Hebrew year. */
    static long kislev25Rd(int hy) {
        long newYear = hebrewNewYearRd(hy);
        long yearLength = hebrewNewYearRd(hy + 1) - newYear;
        // Only a complete year has a 30-day Cheshvan.
        boolean complete = yearLength == 355 || yearLength == 385;
        // Tishrei (30) + Cheshvan (29, or 30 in a complete year) + 24 days into Kislev
        return newYear + 30 + (complete ? 30 : 29) + 24;
    }

    // --- Conversion between the internal count and civil dates ----------------

    /** Rata Die of the civil day (in TZ) containing the given moment. */
    static long rdFromMillis(long nowMs) {
        Calendar c = Calendar.getInstance(TZ);
        c.setTimeInMillis(nowMs);
        return rdFromGregorian(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
    }

    static int[] civilFields(long nowMs) {
        int[] out = new int[3];
        Calendar c = Calendar.getInstance(TZ);
        c.setTimeInMillis(nowMs);
        out[0] = c.get(Calendar.YEAR);
        out[1] = c.get(Calendar.MONTH) + 1;
        out[2] = c.get(Calendar.DATE);
        return out;
    }

    /** Standard Rata Die (Reingold-Dershowitz) for the Gregorian calendar. */
    static long rdFromGregorian(int year, int month, int dayOfMonth) {
        long y = year - 1;
        boolean leap = (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
        long mar = (month > 2) ? (leap ? -1 : -2) : 0;
        return 365 * y + floorDiv(y, 4) - floorDiv(y, 100) + floorDiv(y, 400)
                + floorDiv(367L * month - 362, 12) + mar + dayOfMonth;
    }

    /** Returns {year, month(1-12), day} for the Gregorian calendar. */
    static int[] gregorianFromRd(long rata) {
        // Midnight UTC of that day. Reading it back in UTC gives the date with no zone or
        // daylight-saving shift.
        long millis = (rata - UNIX_EPOCH_RD) * DAY_MS;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // civil date is arithmetic
        c.setTimeInMillis(millis);
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)};
    }

    /** Day of the week: 1 = Sunday ... 7 = Saturday. */
    static int dayOfWeek(long rata) {
        // RD 1 is a Monday, so RD 7 gives floorMod 0 + 1 = 1, Sunday.
        return (int) floorMod(rata, 7) + 1;
    }

    // --- Sunset (solar position formulas) --------------------------------------

    /** Rounds to the nearest whole minute. */
    private static long roundToMinute(long millis) {
        // Half a minute rounds up, for example 17:29:30 becomes 17:30.
        return Math.round(millis / 60_000.0) * 60_000L;
    }

    /** UTC time in milliseconds of the evening event at the given zenith on the given day. */
    static long sunEventMillis(long rata, double zenith) {
        double lng = longitude;
        double lat = Math.toRadians(latitude);
        // Four minutes per degree, with east positive. At 35°E this gives 720 - 140 = 580 minutes,
        // about 09:40 UTC.
        double noon = 720.0 - 4 * lng; // approximate solar noon in UTC minutes
        double t = noon;               // initial estimate of the event time in UTC minutes

        // Each pass recomputes the sun's position at the latest estimate. Three passes refine the
        // time.
        for (int i = 0; i < 3; i++) {
            // RD plus 1,721,424.5 is the Julian Day at 00:00 UTC of that day, and t is added as a
            // fraction of a day.
            double julianDay = rata + 1721424.5 + t / 1440.0;
            double jc = (julianDay - 2451545.0) / 36525.0;
            double geomLong = normalizeDegrees(280.46646 + jc * (36000.76983 + jc * 0.0003032));
            double geomAnom = 357.52911 + jc * (35999.05029 - 0.0001537 * jc);
            double eccent = 0.016708634 - jc * (0.000042037 + 0.0000001267 * jc);
            double anomRad = Math.toRadians(geomAnom);
            double center = Math.sin(anomRad) * (1.914602 - jc * (0.004817 + 0.000014 * jc))
                    + Math.sin(2 * anomRad) * (0.019993 - 0.000101 * jc)
                    + Math.sin(3 * anomRad) * 0.000289;
            double trueLong = geomLong + center;
            double omega = Math.toRadians(125.04 - 1934.136 * jc);
            double lambda = trueLong - 0.00569 - 0.00478 * Math.sin(omega);
            double meanOblRad = Math.toRadians(23 + (26 + (21.448 - jc * (46.815 + jc * (0.00059 - jc * 0.001813))) / 60) / 60);
            double oblCorr = meanOblRad + Math.toRadians(0.00256 * Math.cos(omega));
            double decl = Math.asin(Math.sin(oblCorr) * Math.sin(Math.toRadians(lambda)));
            double varY = Math.tan(oblCorr / 2) * Math.tan(oblCorr / 2);
            double eqTime = 4 * Math.toDegrees(
                    varY * Math.sin(2 * Math.toRadians(geomLong))
                            - 2 * eccent * Math.sin(anomRad)
                            + 4 * eccent * varY * Math.sin(anomRad) * Math.cos(2 * Math.toRadians(geomLong))
                            - 0.5 * varY * varY * Math.sin(4 * Math.toRadians(geomLong))
                            - 1.25 * eccent * eccent * Math.sin(2 * anomRad));

            // Clamped so acos never returns NaN on days when the sun never reaches the zenith. The
            // hour angle then becomes 0 or 180°.
            double hourAngle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0,
                    Math.cos(Math.toRadians(zenith)) / (Math.cos(lat) * Math.cos(decl))
                            - Math.tan(lat) * Math.tan(decl)))));
            double solarNoon = noon - eqTime;
            // Positive hour angle means after noon, which is the evening event.
            t = solarNoon + hourAngle * 4;
        }
        // t is in minutes after 00:00 UTC of that day.
        return (rata - UNIX_EPOCH_RD) * DAY_MS + Math.round(t * 60_000.0);
    }

    // --- Integer division rounding toward negative infinity -------------------

    private static long floorDiv(long a, long b) {
        // Java's / truncates toward zero, so floorDiv(-7, 2) is adjusted from -3 to -4.
        long q = a / b;
        if ((a % b != 0) && ((a < 0) != (b < 0))) {
            q -= 1;
        }
        return q;
    }

    private static long floorMod(long a, long b) {
        return a - floorDiv(a, b) * b;
    }

    private static double normalizeDegrees(double degrees) {
        // % keeps the sign of its left operand, so negative values need +360.
        double deg = degrees % 360.0;
        return deg < 0 ? deg + 360.0 : deg;
    }
}
