package com.galvevel.memorial;

import android.content.Context;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The chrome strip that frames every board page: shul name, clock, dates, the special line, the
 * next-prayer strip, the page indicator and the update notice.
 */
final class BoardChrome {

    /** Fallback shul name — DisplaySettingsConfig's value replaces it when one is configured. */
    static final String DEFAULT_SHUL = "קהילת הדוגמה";

    /** Hebrew ordinals 1–8 for candle labels (index = candle number). */
    private static final String[] ORDINAL = {
            "", "ראשון", "שני", "שלישי", "רביעי", "חמישי", "שישי", "שביעי", "שמיני"};

    String shul = DEFAULT_SHUL;
    String time = "";
    String hebDate = "";
    String gregDate = "";
    /** The golden one-liner — empty on the hanukkah page, otherwise the "what's special today" line. */
    String special = "";

    boolean showNext = true;
    String nextLabel = "";
    String nextTime = "";
    String nextIn = "";

    /** The week line from {@link DayTimes#weekLine}. */
    String context = "";
    /** "הבא: …" — the next page in the carousel. */
    String upNext = "";

    /** Update notice text for the bar. */
    String update = "";

    /** 0-based slot among the enabled pages (drives the dots) and the total. */
    int pageIndex;
    int pageCount = 1;

    /** A state key — equal chromes give equal keys. */
    String key() {
        // Every field shown in the strip is part of the key, so any visible change yields a
        // different key.
        return shul + "|" + time + "|" + hebDate + "|" + gregDate + "|" + special + "|" + showNext
                + "|" + nextLabel + "|" + nextTime + "|" + nextIn + "|" + context + "|" + upNext
                + "|" + update + "|" + pageIndex + "|" + pageCount;
    }

    /**
     * Computes the chrome for {@code activePage} (the page on screen — used for the dot indicator,
     * the up-next line and the special line). {@code showNext} asks for the next-prayer strip; it is
     * turned off when there is no upcoming prayer.
     */
    static BoardChrome compute(Context ctx, String activePage, boolean showNext) {
        BoardChrome s = new BoardChrome();
        String name = DisplaySettingsConfig.getSynagogueName();
        if (!name.isEmpty()) s.shul = name;

        // Clock and Gregorian date come from the same instant in HanukkahCalendar.TZ, so they
        // cannot disagree across midnight.
        long now = HanukkahCalendar.now();
        Calendar cal = Calendar.getInstance(HanukkahCalendar.TZ);
        cal.setTimeInMillis(now);
        // Locale.US keeps the clock digits ASCII whatever the device locale.
        s.time = String.format(Locale.US, "%02d:%02d",
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        s.hebDate = HanukkahCalendar.hebrewDateLabel(now);
        s.gregDate = Board.gregorian(cal);
        // The hanukkah page shows no special line; everywhere else it is computed.
        s.special = "hanukkah".equals(activePage) ? "" : specialLine(ctx, cal, now);

        // The next prayer strip — hidden when there is no upcoming prayer.
        s.showNext = showNext;
        if (showNext) {
            DayTimes.Prayer next = DayTimes.nextPrayer(ctx, now);
            if (next != null) {
                s.nextLabel = next.label;
                s.nextTime = next.time;
                s.nextIn = next.tomorrow ? "מחר" : Board.inTime(next.minutesUntil);
            } else {
                s.showNext = false;
            }
        }

        s.context = DayTimes.weekLine(ctx, cal);

        List<String> order = DisplaySettingsConfig.getPageOrder();
        // A page missing from the order gives -1. The dots then show slot 0 and the up-next line
        // stays empty.
        int at = order.indexOf(activePage);
        s.pageCount = Math.max(1, order.size());
        s.pageIndex = Math.max(0, at);
        if (order.size() > 1 && at >= 0) {
            // Wraps to the first page after the last one. For example, with 3 pages and the last
            // active, it names page 0.
            s.upNext = "הבא: " + pageName(order.get((at + 1) % order.size()));
        }
        s.update = UpdateNotice.barText;
        return s;
    }

    /** The golden one-liner: the Hanukkah night, the eve before it, tonight's omer count, or Shabbat. */
    static String specialLine(Context ctx, Calendar cal, long now) {
        HanukkahCalendar.Status st = HanukkahCalendar.getStatus(now);
        // The 1–8 range check keeps ORDINAL indexing in bounds.
        if (st.phase == HanukkahCalendar.Phase.HANUKKAH && st.candles >= 1 && st.candles <= 8) {
            if (st.isZotChanukah()) return "זאת חנוכה";
            // Before tonight's candle is lit, announce the coming night.
            if (!st.litThisEvening && st.nextCandles > 0 && st.nextCandles <= 8) {
                return "הערב: נר " + ORDINAL[st.nextCandles] + " של חנוכה";
            }
            return "נר " + ORDINAL[st.candles] + " של חנוכה";
        }
        // daysUntil 0 means tonight and 1 means tomorrow evening. Larger counts fall through to
        // the lines below.
        if (st.phase == HanukkahCalendar.Phase.COUNTDOWN && st.daysUntil <= 1) {
            return st.daysUntil == 0 ? "הערב: נר ראשון של חנוכה" : "מחר בערב: נר ראשון של חנוכה";
        }
        // Priority order: Hanukkah, then the omer count, then Friday or Saturday.
        int omer = DayTimes.omerDay(now);
        if (omer >= 1 && omer <= 49) return "הלילה " + omer + " לעומר";
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        if (dow == Calendar.FRIDAY) return "ערב שבת קודש";
        if (dow == Calendar.SATURDAY) return "שבת שלום";
        return "";
    }

    /** Display name of a page slug for the "הבא:" line. */
    static String pageName(String slug) {
        switch (slug) {
            case "memorial": return "לעילוי נשמת";
            case "memorial_all": return "לוח הזיכרון";
            case "hanukkah": return "חנוכה";
            case "daily_times": return "זמני היום";
            case "shabbat_times": return "שבת";
            case "holiday_times": return "זמני החג";
            case "announcements": return "הודעות";
            case "mishna_daily": return "משנה יומית";
            case "halacha_daily": return "הלכה יומית";
            case "omer_counting": return "ספירת העומר";
            // An unknown slug gives an empty name, leaving a bare "הבא: ".
            default: return "";
        }
    }
}
