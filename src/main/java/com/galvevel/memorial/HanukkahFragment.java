package com.galvevel.memorial;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Chanukah board: a countdown before the holiday and the menorah during it.
 *
 * <p>Lighting is derived from the Hebrew calendar and the sunset time of the
 * configured location.</p>
 */
public class HanukkahFragment extends BoardFragment {

    /**
     * Indexed by candle count 1 to 8. Index 0 is unused.
     */
    private static final String[] ORDINAL = {"", "ראשון", "שני", "שלישי", "רביעי", "חמישי", "שישי", "שביעי", "שמיני"};
    /** Hebrew number words for the countdown ("in N days"). */
    private static final String[] DAYS = {"", "", "", "שלושה", "ארבעה", "חמישה", "שישה", "שבעה"};

    private HanukkahView menorah;
    /**
     * -1 means nothing has been shown yet, so the first refresh never replays the lighting.
     */
    private int shownCandles = -1;
    private boolean shownBurning;

    @Override
    String pageId() {
        return "hanukkah";
    }

    @Override
    BoardView createBoard(Context context) {
        return new Wall(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        View base = super.onCreateView(inflater, container, saved);
        FrameLayout root = new FrameLayout(requireContext());
        // Both layers fill the page.
        root.addView(base, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        menorah = new HanukkahView(requireContext());
        // Added after the board, so it is drawn on top of it.
        root.addView(menorah, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    void load() {
        // The first display of the page shows the scene without replaying the lighting.
        refresh(false);
    }

    @Override
    void onMinute() {
        super.onMinute();
        refresh(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        menorah = null;
    }

    private void refresh(boolean midSession) {
        // The minute tick can still arrive after onDestroyView has cleared the view.
        if (menorah == null) {
            return;  // the view has been released
        }
        HanukkahCalendar.Status s = HanukkahCalendar.getStatus();
        int candles;
        boolean burning;
        boolean withTime;
        String caption;
        switch (s.phase) {
            case HANUKKAH:
                candles = s.candles;
                burning = true;
                // The time is shown only while tonight's candle is still ahead and a further
                // lighting remains.
                withTime = !s.litThisEvening && s.nextCandles > 0;
                caption = s.isZotChanukah()
                        ? "זאת חנוכה"
                        : "נר " + ORDINAL[s.candles] + " של חנוכה";
                break;
            case COUNTDOWN:
                candles = 0;
                burning = false;
                withTime = true;
                caption = s.daysUntil == 0 ? "חנוכה מתחיל הערב"
                        : s.daysUntil == 1 ? "חנוכה מתחיל מחר בערב"
                        : s.daysUntil == 2 ? "חנוכה מתחיל בעוד יומיים"
                        : "חנוכה מתחיל בעוד " + daysInWords(s.daysUntil) + " ימים";
                break;
            default:
                candles = 0;
                burning = false;
                withTime = false;
                caption = "חג אורים שמח";
                break;
        }
        // When the candle count or burning state changes while the page is showing,
        // the lighting is replayed.
        boolean freshlyLit = midSession && shownCandles >= 0
                && (candles != shownCandles || burning != shownBurning);

        // The lighting ceremony is only allowed when pages rotate no faster than every 7 seconds.
        menorah.setCeremonyAllowed(DisplaySettingsConfig.getRotationInterval() >= 7000);

        menorah.setScene(candles, burning, withTime, caption, "");
        if (freshlyLit) {
            menorah.relight();
        }
        shownCandles = candles;
        shownBurning = burning;
    }

    private static String daysInWords(int days) {
        // Counts above 7 fall back to digits.
        return days >= 3 && days < DAYS.length ? DAYS[days] : String.valueOf(days);
    }

    static final class Wall extends BoardView {
        Wall(Context context) { super(context); }

        @Override
        protected Board.Wall wall() {
            // A dim warm glow behind the menorah, darkened towards the edges.
            Board.Wall wall = new Board.Wall()
                    .glow(0.5f, 0.5f, 1150f, 760f, 0xFF2E2419, 0xFF1D1712, 0xFF100D0B, 0.55f);
            wall.vignette = 0.60f;
            return wall;
        }

        @Override
        protected void drawContent(Canvas canvas) {
            // The menorah is a separate view layered on top.
        }
    }
}
