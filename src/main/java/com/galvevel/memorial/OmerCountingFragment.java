/*
 * Builds the board page for the Omer count and keeps it current. On load and on every minute tick,
 * refresh gives compute two tasks: one builds a model for the current time, the other applies it
 * to the OmerView if the view still exists. build shows either a running count or a countdown. The
 * running count has its Hebrew wording and sefira. The countdown looks ahead day by day for its
 * target date. count and sefira turn a day number into text from the static word tables.
 */
package com.galvevel.memorial;

import android.content.Context;

import java.util.Calendar;

/**
 * "ספירת העומר" — the counting of the Omer. While the count is running it
 * shows the day's count and sefira; before it starts it shows a countdown
 * to the start.
 */
public class OmerCountingFragment extends BoardFragment {

    /**
     * Index 0 is an empty placeholder so that entries 1 to 9 line up with the numbers they spell.
     */
    private static final String[] UNITS = {"", "אֶחָד", "שְׁנַיִם", "שְׁלֹשָׁה",
            "אַרְבָּעָה", "חֲמִשָּׁה", "שִׁשָּׁה", "שִׁבְעָה", "שְׁמוֹנָה", "תִּשְׁעָה"};
    private static final String[] TEENS = {"", "אַחַד עָשָׂר", "שְׁנֵים עָשָׂר",
            "שְׁלֹשָׁה עָשָׂר", "אַרְבָּעָה עָשָׂר", "חֲמִשָּׁה עָשָׂר",
            "שִׁשָּׁה עָשָׂר", "שִׁבְעָה עָשָׂר", "שְׁמוֹנָה עָשָׂר", "תִּשְׁעָה עָשָׂר"};
    /**
     * TENS and AND_TENS are indexed by day / 10, and only indexes 2 to 4 are reached, for days 20
     * to 49.
     */
    private static final String[] TENS = {"", "", "עֶשְׂרִים", "שְׁלֹשִׁים",
            "אַרְבָּעִים"};
    private static final String[] AND_TENS = {"", "", "וְעֶשְׂרִים",
            "וּשְׁלֹשִׁים", "וְאַרְבָּעִים"};
    /**
     * Indexed by day / 7, giving 1 to 7 for days 7 to 49; AND_DAYS is indexed by the remainder, 1
     * to 6.
     */
    private static final String[] WEEKS = {"", "שָׁבוּעַ אֶחָד",
            "שְׁנֵי שָׁבוּעוֹת", "שְׁלֹשָׁה שָׁבוּעוֹת", "אַרְבָּעָה שָׁבוּעוֹת",
            "חֲמִשָּׁה שָׁבוּעוֹת", "שִׁשָּׁה שָׁבוּעוֹת", "שִׁבְעָה שָׁבוּעוֹת"};
    private static final String[] AND_DAYS = {"", "וְיוֹם אֶחָד", "וּשְׁנֵי יָמִים",
            "וּשְׁלֹשָׁה יָמִים", "וְאַרְבָּעָה יָמִים", "וַחֲמִשָּׁה יָמִים",
            "וְשִׁשָּׁה יָמִים"};
    /**
     * The day's position within its week picks from this table, and the week index picks from
     * IN_SEFIROT.
     */
    private static final String[] SEFIROT = {"חֶסֶד", "גְּבוּרָה", "תִּפְאֶרֶת",
            "נֶצַח", "הוֹד", "יְסוֹד", "מַלְכוּת"};
    private static final String[] IN_SEFIROT = {"שֶׁבְּחֶסֶד", "שֶׁבִּגְבוּרָה",
            "שֶׁבְּתִפְאֶרֶת", "שֶׁבְּנֶצַח", "שֶׁבְּהוֹד", "שֶׁבִּיסוֹד",
            "שֶׁבְּמַלְכוּת"};

    private OmerView view;

    @Override String pageId() { return "omer_counting"; }

    @Override BoardView createBoard(Context c) {
        view = new OmerView(c);
        return view;
    }

    @Override void load() { refresh(); }

    @Override void onMinute() {
        super.onMinute();
        refresh();
    }

    private void refresh() {
        // A one-element array lets the first lambda store its result for the second, since lambdas
        // may capture only effectively final locals.
        final OmerView.Model[] model = new OmerView.Model[1];
        compute(() -> model[0] = build(HanukkahCalendar.now()),
                () -> {
                    // The view is null once onDestroyView has run, so a late result is dropped.
                    if (view != null && model[0] != null) view.setModel(model[0]);
                });
    }

    /** Builds the slide model for the current moment. */
    static OmerView.Model build(long nowMs) {
        OmerView.Model m = new OmerView.Model();
        int day = DayTimes.omerDay(nowMs);
        m.day = day;
        long today = HanukkahCalendar.rdFromMillis(nowMs);
        if (day > 0) {
            // Counting in progress. From 04:00 until sunset the count is
            // today's; otherwise it is the count said tonight.
            Calendar cal = Calendar.getInstance(HanukkahCalendar.TZ);
            cal.setTimeInMillis(nowMs);
            // True only between 04:00 and today's sunset, so at 02:00 the label reads as tonight's
            // count.
            boolean before = nowMs < HanukkahCalendar.sunEventMillis(today, HanukkahCalendar.ZENITH_SUNSET)
                    && cal.get(Calendar.HOUR_OF_DAY) >= 4;
            m.eyebrow = before ? "ספירת העומר היום" : "הלילה סופרים";
            m.count = count(day);
            m.sefira = sefira(day);
        } else {
            // Counting has not started: countdown to the start.
            int d = -1;
            // Finds the first date within 400 days whose hebrewFromRd result has 7 at index 1 and
            // 15 at index 2; if none is found, d stays -1 and the note carries no day count.
            for (int i = 0; i < 400; i++) {
                int[] he = HanukkahCalendar.hebrewFromRd(today + i);
                if (he[1] == 7 && he[2] == 15) {
                    d = i;
                    break;
                }
            }
            m.eyebrow = "ספירת העומר";
            m.headline = "מתחילים בליל ט״ז בניסן";
            // d == 0 means that date is today.
            if (d == 0) m.note = "הלילה, במוצאי יום טוב ראשון של פסח";
            else if (d == 1) m.note = "מחר בערב, במוצאי יום טוב ראשון של פסח";
            else if (d > 1) m.note = "בעוד " + d + " ימים, במוצאי יום טוב ראשון של פסח";
            else m.note = "במוצאי יום טוב ראשון של פסח";
        }
        return m;
    }

    /**
     * Formal Hebrew count: "הַיּוֹם חֲמִשָּׁה עָשָׂר יוֹם, שֶׁהֵם שְׁנֵי
     * שָׁבוּעוֹת וְיוֹם אֶחָד לָעֹמֶר".
     */
    static String count(int day) {
        String d;
        if (day == 1) d = "יוֹם אֶחָד";
        else if (day == 2) d = "שְׁנֵי יָמִים";
        else if (day < 10) d = UNITS[day] + " יָמִים";
        else if (day == 10) d = "עֲשָׂרָה יָמִים";
        else if (day < 20) d = TEENS[day - 10] + " יוֹם";
        else {
            // For day 23, u is 3, giving UNITS[3] followed by AND_TENS[2]; for day 30, u is 0,
            // giving TENS[3].
            int u = day % 10;
            d = u == 0 ? TENS[day / 10] + " יוֹם"
                    : UNITS[u] + " " + AND_TENS[day / 10] + " יוֹם";
        }
        StringBuilder sb = new StringBuilder("הַיּוֹם ").append(d);
        // For day 15, 15 / 7 is 2 weeks and 15 % 7 is 1 day; for day 14 the remainder is 0, so no
        // days phrase is added.
        if (day >= 7) {
            sb.append(", שֶׁהֵם ").append(WEEKS[day / 7]);
            int rem = day % 7;
            if (rem > 0) sb.append(' ').append(AND_DAYS[rem]);
        }
        return sb.append(" לָעֹמֶר").toString();
    }

    /** E.g. "הוֹד שֶׁבִּגְבוּרָה". */
    static String sefira(int day) {
        // For day 9, (9 - 1) % 7 = 1 and (9 - 1) / 7 = 1, picking index 1 in both tables; days
        // outside 1 to 49 overrun the tables.
        return SEFIROT[(day - 1) % 7] + " " + IN_SEFIROT[(day - 1) / 7];
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view makes any pending apply step in refresh skip its update.
        view = null;
    }
}
