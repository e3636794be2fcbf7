/*
 * Draws the Omer board in two layers on a BoardView. setModel keeps the latest Model and calls
 * invalidateStatic only when the model's key string changes. drawContent paints the static layer:
 * either the day's count stack or the waiting text, then the 7×7 grid of days. drawLive paints
 * over it each frame: a staggered flash across the passed days and an extra breathing glow around
 * today's cell. Both layers place cells through cellX and rowY, so the animation stays aligned
 * with the grid.
 */
package com.galvevel.memorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Region;
import android.graphics.Shader;

import java.util.List;

/**
 * The Omer board: the day's count and a 7×7 diamond grid — rows are the weeks of the Omer, cells
 * the days. Every day already passed is a gold diamond, and the current day glows and breathes.
 */
final class OmerView extends BoardView {

    /**
     * Display data for one board state; day drives both which text stack is drawn and how the grid
     * cells are coloured.
     */
    static final class Model {
        int day;                     // 1..49, or 0 outside the Omer
        String eyebrow   = "";
        String count     = "";       // the counting sentence
        String sefira    = "";
        String headline  = "";       // outside the Omer
        String note      = "";

        /**
         * Joins every field with "|", so a change in any shown value gives a new key; for example,
         * day 3 with all strings empty gives "3|||||".
         */
        String key() {
            return day + "|" + eyebrow + "|" + count + "|" + sefira + "|" + headline + "|" + note;
        }
    }

    /**
     * Indexed by grid row 0..6, so drawGrid needs exactly seven entries here.
     */
    static final String[] WEEKS = {"חסד", "גבורה", "תפארת", "נצח", "הוד", "יסוד", "מלכות"};

    private Model model = new Model();
    /**
     * Starts empty, and any Model key holds at least a day and five separators, so the first
     * setModel call always triggers a redraw.
     */
    private String key = "";

    OmerView(Context c) { super(c); }

    void setModel(Model m) {
        model = m;
        String k = m.key();
        // The model reference is swapped even when the key is unchanged; the static layer is
        // rebuilt only when the displayed content differs.
        if (!k.equals(key)) { key = k; invalidateStatic(); }
    }

    @Override protected Board.Wall wall() {
        Board.Wall w = new Board.Wall().glow(0.26f, 0.50f, 900f, 760f,
                0xFF1D2132, 0xFF151419, 0xFF0E0C0B, 0.5f);
        w.mottle = 0f;
        w.bevel = 0xFFE6ECFF;
        w.bevelAlpha = 0.0375f;
        w.jointAlpha = 0.45f;
        w.vignette = 0.62f;
        w.spill(1360, 520, 620, 420, 0xFFB060, 0.13f);      // the copper hearth off the grid
        return w;
    }

    // Right edge the text stack is set against.
    private static final float TEXT_RIGHT = 1824f;

    /**
     * The grid is drawn even when day is 0; then no n is below or equal to day, so all 49 cells
     * show as future days.
     */
    @Override protected void drawContent(Canvas c) {
        // One stack: eyebrow · the word · the day · the sentence · sefira.
        if (model.day > 0) drawCount(c); else drawWaiting(c);
        drawGrid(c);
    }

    /** The count of the current day. */
    private void drawCount(Canvas c) {
        Paint eye = Board.sans(400, 32, Board.CANDLE_SOFT);
        Paint word = Board.serif(900, 260, Board.INK);
        Paint num = Board.digits(200, 96, Board.INK);
        Paint day = Board.sans(300, 30, Board.MUTED);                // "יום לעומר"
        Paint count = Board.serif(500, 50, Board.INK);
        Paint sefiraLabel = Board.sans(300, 28, Board.FAINT);        // "הספירה"
        Paint sefira = Board.serif(700, 44, Board.GOLD);

        float right = TEXT_RIGHT;
        float maxW = 900f;

        // The counting sentence is wrapped to a width of 900 and at most three lines; textH below
        // depends on how many lines come back.
        List<String> lines = Board.wrap(model.count, count, maxW, 3);
        // Height of the whole stack: eyebrow, a 247 band for the numeral, a 26 gap, 77.5 per
        // wrapped line, a 36 gap and the sefira row; two lines add 155. Subtracting half of it
        // centres the stack on y = 560.
        float textH = Board.lh(eye) + 247 + 26
                + lines.size() * 50 * 1.55f + 36 + Board.lh(sefira);
        float y = 560 - textH / 2f;

        Board.draw(c, model.eyebrow, right, Board.top(eye, y), eye, Board.ALIGN_RIGHT); y += Board.lh(eye);

        // The glow is drawn first so it sits behind the gold numeral, and the sheen goes on last.
        String numeral = HanukkahCalendar.gematria(model.day);
        float wordBase = Board.baseline(word, y, 0.95f);
        Board.glow(c, numeral, right, wordBase, word, Board.ALIGN_RIGHT,
                Board.rgba(240, 180, 90, 0.20f), 34, 12);
        float wordW = Board.gold(c, numeral, right, wordBase, word, Board.ALIGN_RIGHT);
        sheen(numeral, right, wordBase, word, Board.ALIGN_RIGHT);
        // wordW is the numeral's drawn width, so the small day digits and label start 36 px to its
        // left.
        float num0 = right - wordW - 36;
        // The label ends 34 px above the bottom of the numeral band; the 96 px digits sit above it
        // with a 2 px gap.
        float dayY = y + 247 - 34 - Board.lh(day);
        Board.draw(c, "יום לעומר", num0, Board.top(day, dayY), day, Board.ALIGN_RIGHT);
        Board.draw(c, String.valueOf(model.day), num0, Board.baseline(num, dayY - 2 - 96, 1f), num, Board.ALIGN_RIGHT);
        // Skips the numeral band and its gap (247 + 26), the same amounts that textH counted.
        y += 273;
        for (String ln : lines) {
            Board.draw(c, ln, right, Board.baseline(count, y, 1.55f), count, Board.ALIGN_RIGHT);
            y += 50 * 1.55f;
        }
        y += 36;

        // *הספירה* — a plain label, not a pill.
        float cy = y + Board.lh(sefira) / 2f, x = right;
        // Laid out right to left: each draw's returned width plus a 22 gap moves x leftward, and
        // each brass diamond sits 4 px left of the cursor before x steps 30 more.
        x -= Board.draw(c, "הספירה", x, centre(sefiraLabel, cy), sefiraLabel, Board.ALIGN_RIGHT) + 22;
        Board.solidDiamond(c, x - 4, cy, 8, Board.BRASS); x -= 30;
        x -= Board.draw(c, model.sefira, x, centre(sefira, cy), sefira, Board.ALIGN_RIGHT) + 22;
        Board.solidDiamond(c, x - 4, cy, 8, Board.BRASS);
    }

    private void drawWaiting(Canvas c) {
        float maxW = 900f;
        Paint eye = Board.sans(400, 32, Board.CANDLE_SOFT);
        Paint head = Board.serif(900, 112, Board.INK);
        Paint note = Board.serif(500, 44, Board.INK_SOFT);
        // The headline shrinks from 112 toward 72 to fit 900 px, but the height below still
        // reserves the full 112 × 1.1 band.
        Board.fitSize(model.headline, head, 112, 72, maxW);
        List<String> lines = Board.wrap(model.note, note, maxW, 3);
        float h = Board.lh(eye) + 112 * 1.1f + 30 + lines.size() * 44 * 1.55f;
        float y = 560 - h / 2f;
        Board.draw(c, model.eyebrow, TEXT_RIGHT, Board.top(eye, y), eye, Board.ALIGN_RIGHT); y += Board.lh(eye);
        // The waiting headline is drawn in gold.
        float hb = Board.baseline(head, y, 1.1f);
        Board.gold(c, model.headline, TEXT_RIGHT, hb, head, Board.ALIGN_RIGHT);
        sheen(model.headline, TEXT_RIGHT, hb, head, Board.ALIGN_RIGHT);
        y += 112 * 1.1f + 30;
        for (String ln : lines) {
            Board.draw(c, ln, TEXT_RIGHT, Board.baseline(note, y, 1.55f), note, Board.ALIGN_RIGHT);
            y += 44 * 1.55f;
        }
    }

    // ── The grid ──────────────────────────────────────────────────────────

    private void drawGrid(Canvas c) {
        int day = model.day;
        // Row of the current week; for example, day 15 gives (14)/7 = 2, the third row. It is -1
        // outside the Omer, so no label turns gold.
        int activeRow = day > 0 ? (day - 1) / 7 : -1;
        Paint weekGold = Board.serif(700, 32, Board.GOLD);
        Paint week = Board.serif(500, 30, 0xFFA8967A);
        Paint passed = Board.digits(700, 24, 0xFF2A1F0B);
        Paint faint = Board.digits(400, 24, 0xFF8A7B66);

        for (int row = 0; row < 7; row++) {
            float cy = rowY(row);

            // Week label; the current week's in gold.
            Paint wp = row == activeRow ? weekGold : week;
            Board.draw(c, WEEKS[row], GRID_RIGHT, centre(wp, cy), wp, Board.ALIGN_RIGHT);

            for (int col = 0; col < 7; col++) {
                // Days are numbered 1..49 row by row. Because cellX moves left as col grows, each
                // week reads right to left.
                int n = row * 7 + col + 1;
                float cx = cellX(col);
                // Today's static pool uses 0.38 alpha, which is the floor of the breathing curve
                // in drawLive.
                if (n < day) passedDay(c, cx, cy, n, passed);
                else if (n == day) today(c, cx, cy, n, 0.38f);
                else futureDay(c, cx, cy, n, faint);
            }
        }
    }

    private static void passedDay(Canvas c, float cx, float cy, int n, Paint digits) {
        float s = 50;
        Path diamond = Board.diamondPath(cx, cy, s);
        Board.shadow(c, diamond, 0, 4, 8, Board.rgba(0, 0, 0, 0.40f));
        // The vertical gradient spans cy ± 0.708·s, from light at the top through brass to dark at
        // the bottom.
        c.drawPath(diamond, Board.fill(Board.vertical(cy - s * 0.708f, cy + s * 0.708f,
                new int[]{0xFFF6DE9E, Board.BRASS, 0xFF8E6527}, new float[]{0f, 0.55f, 1f})));
        // A thin light rim inside the edge.
        c.drawPath(Board.diamondPath(cx, cy, s - 1.4f),
                Board.stroke(Board.rgba(255, 244, 214, 0.5f), 1f));
        Board.draw(c, String.valueOf(n), cx, centre(digits, cy), digits, Board.ALIGN_CENTER);
    }

    /**
     * Three stacked diamonds: a blurred pool at 82, a flat halo at 64 and a radial-gradient core
     * at 58. breath sets only the pool's alpha.
     */
    private static void today(Canvas c, float cx, float cy, int n, float breath) {
        Paint pool = Board.fill(Board.rgba(255, 170, 70, breath));
        pool.setMaskFilter(Board.blur(38));
        c.drawPath(Board.diamondPath(cx, cy, 82), pool);
        c.drawPath(Board.diamondPath(cx, cy, 64), Board.fill(Board.rgba(255, 181, 74, 0.40f)));
        c.drawPath(Board.diamondPath(cx, cy, 58),
                Board.fill(new RadialGradient(cx, cy - 4.10118f, 43.062386f,
                        new int[]{0xFFFFF6DE, Board.CANDLE, 0xFFF09A35},
                        new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP)));
        Paint digits = Board.digits(700, 30, 0xFF1F1A15);
        Board.draw(c, String.valueOf(n), cx, centre(digits, cy), digits, Board.ALIGN_CENTER);
    }

    private static void futureDay(Canvas c, float cx, float cy, int n, Paint digits) {
        // A near-transparent fill at 2% under a thin outline keeps future cells barely visible.
        c.drawPath(Board.diamondPath(cx, cy, 46), Board.fill(Board.rgba(255, 240, 210, 0.02f)));
        Board.outlineDiamond(c, cx, cy, 46, 0xFF5A4C3E, 1.5f);
        Board.draw(c, String.valueOf(n), cx, centre(digits, cy), digits, Board.ALIGN_CENTER);
    }

    @Override protected void drawLive(Canvas c, float t) {
        int day = model.day;
        // Outside the Omer there are neither passed days nor a today cell, so nothing animates.
        if (day <= 0) return;
        // Once the board is shown, the passed days flash in turn, each with a short glow.
        float loop = shownSeconds();
        for (int n = 1; n < day; n++) {
            // Day n starts flashing 0.8 s plus 45 ms per earlier day after the board appears, and
            // the flash lasts 0.8 s; day 10 runs from 1.205 s to 2.005 s. Later days start later,
            // so the first one not yet started ends the loop.
            float local = loop - (0.8f + (n - 1) * 0.045f);
            if (local <= 0) break;
            if (local >= 0.8f) continue;
            // A half sine wave rises from 0 to 1 and back over 0.8 s, scaled to a peak glow of
            // 0.55.
            float k = (float) Math.sin(local * Math.PI / 0.8f);
            Flame.glow(c, cellX((n - 1) % 7), rowY((n - 1) / 7), 64, k * 0.55f);
        }
        // Only the current day breathes.
        int i = day - 1;
        float cx = cellX(i % 7), cy = rowY(i / 7);
        // The curve runs 0.38 → 0.62 → 0.38 over a 6 s cycle. Subtracting the static 0.38 leaves
        // only the extra 0..0.24 to draw, and near-zero frames are skipped.
        float breath = Board.keyframes(t, 6, new float[]{0, 0.5f, 1f}, new float[]{0.38f, 0.62f, 0.38f}) - 0.38f;
        if (breath <= 0.005f) return;

        c.save();
        // The clip keeps the extra glow off the 64 halo and the core already drawn in the static
        // layer.
        c.clipPath(Board.diamondPath(cx, cy, 64), Region.Op.DIFFERENCE);   // pool stays out of the diamond
        breathPool.setMaskFilter(Board.blur(38));
        // An extra of at most 0.24 maps to an alpha of round(61.2) = 61.
        breathPool.setAlpha(Math.round(breath * 255));
        c.drawPath(Board.diamondPath(cx, cy, 82), breathPool);
        c.restore();
    }

    /**
     * Allocated once and reused every frame; its mask filter and alpha are reset before each use.
     */
    private final Paint breathPool = Board.fill(Board.rgba(255, 170, 70, 1f));

    // Grid geometry: week labels end at GRID_RIGHT, the cells start left of the label column.
    private static final float GRID_TOP = 270, GRID_RIGHT = 802;
    private static final float CELL = 76, CELL_GAP = 6, ROW_GAP = 8, LABEL = 120, LABEL_GAP = 18;

    /**
     * Column 0 is centred at 802 − 120 − 18 − 38 = 626, and each column steps 82 to the left, so
     * column 6 is centred at 134.
     */
    private float cellX(int col) { return GRID_RIGHT - LABEL - LABEL_GAP - col * (CELL + CELL_GAP) - CELL / 2; }

    /**
     * Row 0 is centred at 270 + 38 = 308, and rows step 84, so row 6 is centred at 812.
     */
    private float rowY(int row) { return GRID_TOP + row * (CELL + ROW_GAP) + CELL / 2; }
}
