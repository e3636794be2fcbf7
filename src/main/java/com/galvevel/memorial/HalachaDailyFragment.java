/*
 * Builds the daily-halacha study page from today's entry in the halachot entries. It shows the
 * entry's title, its chapter in gematria and its cleaned text, or a not-found message when today
 * has no entry. For chapters split into several parts, it adds a mark row showing which part
 * today's entry is.
 */
package com.galvevel.memorial;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONObject;

/** The daily-halacha page: one entry per day. */
public class HalachaDailyFragment extends StudyFragment {

    @Override
    String pageId() {
        return "halacha_daily";
    }

    @Override
    StudyView.Model build(Context context, int turn) {
        StudyView.Model model = new StudyView.Model();
        model.mishna = false;
        model.label = "הלכה יומית";
        model.turn = turn;

        JSONObject daily = entries(context, "halacha-daily.json", "halachot");
        JSONObject today = today(daily);
        // With no entry for today, only the fallback title and text are set, with no marks.
        if (today == null) {
            model.title = "ההלכה של היום";
            model.text = "ההלכה של היום לא נמצאה בגרסה הזו של האפליקציה.";
            return model;
        }
        String title = today.optString("hebrewTitle", "קיצור שלחן ערוך");
        int chapter = today.optInt("chapter", 0);
        int part = today.optInt("partNumber", 0);
        // A chapter of 0, or a missing chapter, leaves the title without a chapter number.
        model.title = title + (chapter > 0 ? ", סימן " + HanukkahCalendar.gematria(chapter) : "");
        model.text = clean(today.optString("hebrew", ""));
        // The mark shows which part of its chapter today's entry is.
        int parts = 0;
        // The part count is the highest partNumber among all entries sharing today's chapter, not
        // the number of such entries: parts 1, 2 and 4 give 4.
        Iterator<String> keys = daily.keys();
        while (keys.hasNext()) {
            JSONObject entry = daily.optJSONObject(keys.next());
            if (entry != null && entry.optInt("chapter", 0) == chapter) {
                parts = Math.max(parts, entry.optInt("partNumber", 0));
            }
        }
        // Marks appear only for chapters with more than one part, and only when today's part
        // number is known.
        if (parts > 1 && part > 0) {
            model.marks = parts;
            model.current = part;
            model.before = "ההלכה של היום";
            model.after = "חלק " + part + " מתוך " + parts;
        }
        return model;
    }
}
