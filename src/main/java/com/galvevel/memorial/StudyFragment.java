package com.galvevel.memorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shared part of the study cards. Each reads bundled JSON entries keyed by
 * date, picks today's and paints it onto a StudyView.
 */
abstract class StudyFragment extends BoardFragment {

    /**
     * Preference file holding one showing count per pageId().
     */
    private static final String PREFS = "StudyPrefs";
    /**
     * Parsed entry objects per asset name, shared by all study cards for the life of the process.
     */
    private static final Map<String, JSONObject> FILES = new HashMap<>();

    private StudyView view;
    private int showings;

    @Override
    BoardView createBoard(Context context) {
        view = new StudyView(context);
        return view;
    }

    @Override
    void load() {
        // Reads the stored count without raising it, so loading repeats the page last shown.
        showings = prefs().getInt(pageId(), 0);
        refresh();
    }

    @Override
    void onShown() {
        // turns the page each time the card comes on screen
        showings = prefs().getInt(pageId(), 0) + 1;
        // The raised count is stored under pageId(), so each card keeps its own page across
        // restarts.
        prefs().edit().putInt(pageId(), showings).apply();
        refresh();
    }

    @Override
    void onMinute() {
        super.onMinute();
        refresh();
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void refresh() {
        // Context and turn are copied into locals for the lambdas; the one-slot array is the
        // holder the second lambda reads the built model from.
        Context context = this.appContext;
        int turn = showings;
        StudyView.Model[] model = new StudyView.Model[1];
        compute(() -> model[0] = build(context, turn),
                () -> {
                    // view is null once the view is destroyed, and build may return null; either
                    // way nothing is painted.
                    if (view != null && model[0] != null) view.setModel(model[0]);
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so a result arriving after destruction is ignored.
        view = null;
    }

    abstract StudyView.Model build(Context context, int turn);

    /** Cached read of one object of date-keyed entries from an asset file. */
    static synchronized JSONObject entries(Context context, String asset, String mapKey) {
        // The cache key is the asset name alone; mapKey only matters on the first read of that
        // asset.
        JSONObject object = FILES.get(asset);
        if (object == null) {
            try {
                object = new JSONObject(DayTimes.readAsset(context, asset)).optJSONObject(mapKey);
            } catch (Exception e) {
                Log.e("StudyFragment", "Cannot read " + asset, e);
            }
            // A failed read or a missing key caches an empty object, so the asset is not read
            // again and callers never get null.
            if (object == null) object = new JSONObject();
            FILES.put(asset, object);
        }
        return object;
    }

    /**
     * Today's entry; when it has no text, the closest earlier entry that does,
     * else the earliest entry with text.
     */
    static JSONObject today(JSONObject entries) {
        String today = DayTimes.dateKey(DayTimes.today());
        JSONObject hit = entries.optJSONObject(today);
        // An entry counts only when its "hebrew" text is not blank.
        if (hit != null && !hit.optString("hebrew", "").trim().isEmpty()) return hit;

        String before = null, after = null;
        Iterator<String> keys = entries.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = entries.optJSONObject(key);
            if (entry == null || entry.optString("hebrew", "").trim().isEmpty()) continue;
            // Keys are compared as strings, which matches date order only for keys that sort as
            // text.
            if (after == null || key.compareTo(after) < 0) after = key;
            if (key.compareTo(today) <= 0
                    && (before == null || key.compareTo(before) > 0)) before = key;
        }
        String use = before != null ? before : after;
        // Null only when no entry has text.
        return use == null ? null : entries.optJSONObject(use);
    }

    /** Bundled texts carry light html tags; strip them for plain on-board text. */
    static String clean(String text) {
        // Text must not be null. Example: "a <b>b</b><br/> c..." becomes "a b\nc…".
        String t = text.replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("<[^>]+>", "")
                .replaceAll("[ \\t]+", " ")
                .replaceAll(" *\n *", "\n")
                .trim();
        // The trim keeps a space from sitting before the single ellipsis character.
        if (t.endsWith("...")) t = t.substring(0, t.length() - 3).trim() + "…";
        return t;
    }
}
