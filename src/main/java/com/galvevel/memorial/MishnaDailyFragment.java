/*
 * Builds the daily Mishna study page model from the mishna-daily.json entry chosen by today(). It
 * fills in the title, the cleaned text and a note about the entry's position, and sets progress
 * marks when both a chapter number and a chapter count are known. To find the last Mishna number
 * in the current chapter, it scans every entry of the same tractate in the file. The chapter count
 * comes from the fixed CHAPTERS table when the tractate's English name is listed there, and
 * otherwise from the highest chapter seen in the file.
 */
package com.galvevel.memorial;

import android.content.Context;

import org.json.JSONObject;

/** The daily-Mishna study page, read from mishna-daily.json. */
public class MishnaDailyFragment extends StudyFragment {

    /**
     * Maps a tractate's name, as stored in the entries' "tractate" field, to its chapter count.
     * Keys must match that field exactly, spelling and spacing included, or the count falls back
     * to the file scan.
     */
    private static final java.util.Map<String, Integer> CHAPTERS = new java.util.HashMap<>();
    static {
        String[] d = {
                "Berakhot", "9", "Peah", "8", "Demai", "7", "Kilayim", "9", "Sheviit", "10",
                "Terumot", "11", "Maasrot", "5", "Maaser Sheni", "5", "Challah", "4", "Orlah", "3",
                "Bikkurim", "4", "Shabbat", "24", "Eruvin", "10", "Pesachim", "10", "Shekalim", "8",
                "Yoma", "8", "Sukkah", "5", "Beitzah", "5", "Rosh Hashanah", "4", "Taanit", "4",
                "Megillah", "4", "Moed Katan", "3", "Chagigah", "3", "Yevamot", "16", "Ketubot", "13",
                "Nedarim", "11", "Nazir", "9", "Sotah", "9", "Gittin", "9", "Kiddushin", "4",
                "Bava Kamma", "10", "Bava Metzia", "10", "Bava Batra", "10", "Sanhedrin", "11",
                "Makkot", "3", "Shevuot", "8", "Eduyot", "8", "Avodah Zarah", "5", "Pirkei Avot", "6",
                "Horayot", "3", "Zevachim", "14", "Menachot", "13", "Chullin", "12", "Bekhorot", "9",
                "Arakhin", "9", "Temurah", "7", "Keritot", "6", "Meilah", "6", "Tamid", "7",
                "Middot", "5", "Kinnim", "3", "Kelim", "30", "Oholot", "18", "Negaim", "14",
                "Parah", "12", "Tahorot", "10", "Mikvaot", "10", "Niddah", "10", "Makhshirin", "6",
                "Zavim", "5", "Tevul Yom", "4", "Yadayim", "4", "Oktzin", "3"
        };
        // The array alternates name and count, so each pair is read by stepping two at a time.
        for (int i = 0; i < d.length; i += 2) CHAPTERS.put(d[i], Integer.parseInt(d[i + 1]));
    }
    @Override String pageId() { return "mishna_daily"; }

    @Override
    StudyView.Model build(Context ctx, int turn) {
        StudyView.Model m = new StudyView.Model();
        m.mishna = true; m.label = "משנה יומית"; m.turn = turn;
        JSONObject entries = entries(ctx, "mishna-daily.json", "mishnayot");
        JSONObject day = today(entries);
        if (day == null) {
            m.title = "המשנה של היום";
            m.text = "המשנה של היום לא נמצאה בגרסה הזו של האפליקציה.";
            return m;
        }
        String tractate = day.optString("tractate", "");
        // Strips a leading "משנה" word and its whitespace from the Hebrew title, so the "מסכת"
        // prefix added below is not followed by it.
        String name = day.optString("hebrewTitle", "").replaceFirst("^משנה\\s+", "").trim();
        int chapter = day.optInt("chapter", 0), number = day.optInt("mishnaNumber", 0);
        // Chapter and Mishna parts are added only when their numbers are positive, so an entry
        // missing them gets just the tractate name.
        m.title = "מסכת " + name + (chapter > 0 ? ", פרק " + HanukkahCalendar.gematria(chapter) : "")
                + (number > 0 ? ", משנה " + HanukkahCalendar.gematria(number) : "");
        m.text = clean(day.optString("hebrew", ""));
        int lastChapter = 0, lastMishna = 0;
        java.util.Iterator<String> it = entries.keys();
        while (it.hasNext()) {
            JSONObject e = entries.optJSONObject(it.next());
            if (e == null || !tractate.equals(e.optString("tractate", ""))) continue;
            lastChapter = Math.max(lastChapter, e.optInt("chapter", 0));
            // Tracks the highest Mishna number seen in the same chapter, which is what decides the
            // "last in chapter" note below.
            if (e.optInt("chapter", 0) == chapter) lastMishna = Math.max(lastMishna, e.optInt("mishnaNumber", 0));
        }
        Integer standardChapters = CHAPTERS.get(tractate);
        // The table count replaces the scanned maximum, so the last-in-tractate note and the
        // progress marks do not depend on how many chapters the file happens to contain.
        if (standardChapters != null) lastChapter = standardChapters;
        String order = day.optString("order", "");
        // Requiring number > 1 means a chapter with only one Mishna in the file is labelled as a
        // start, not an end. A last Mishna in the final chapter gets the tractate-end note.
        if (number > 1 && number == lastMishna) m.note = chapter == lastChapter
                ? "משנה אחרונה במסכת" : "משנה אחרונה בפרק";
        else if (number == 1) m.note = chapter == 1 ? "תחילת המסכת" : "תחילת הפרק";
        else m.note = order.isEmpty() ? "" : "סדר " + order;
        // Progress marks are left unset when either the chapter count or the current chapter is
        // unknown (zero).
        if (lastChapter > 0 && chapter > 0) {
            m.marks = lastChapter;
            m.current = chapter;
            m.before = "מסכת " + name;
            m.after = "פרק " + HanukkahCalendar.gematria(chapter) + " מתוך "
                    + HanukkahCalendar.gematria(lastChapter);
        }
        return m;
    }
}
