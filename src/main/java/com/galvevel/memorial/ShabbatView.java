/*
 * Paints the Shabbat board page in fixed board units: a right-hand text panel (heading, parsha,
 * verse, haftarah, prayer columns), an arched window with a dusk city scene and two candlesticks,
 * and a left-hand block with the candle-lighting and exit times. drawContent draws everything from
 * the current Model. setModel invalidates that static layer only when the model's key string
 * changes, so per-minute refreshes with the same values leave it cached. drawLive runs with a time
 * value, clips to the glass opening and adds twinkling stars and flickering flames on top. The
 * flicker paint is shared between the static glow and the live glow.
 */
package com.galvevel.memorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/** The board Shabbat Times page — a dusk evening sky over the city, candles alight
 *  in the arch window, with the parsha and the prayer and candle times beside it. */
final class ShabbatView extends BoardView {

    /**
     * The opening is inset 20 units inside the frame on every side: 684 − 664 = 20, and 520 − 2×20
     * = 480.
     */
    private static final float FX = 664, FY = 172, FW = 520, FH = 640;   // window frame
    private static final float OX = 684, OY = 192, OW = 480, OH = 600;   // glass opening

    /**
     * Each star is {x, y, radius, alpha} in window-scene units. drawLive reuses position and
     * radius for the twinkle.
     */
    private static final float[][] STARS = {
        { 120, 96, 1.4f, 0.8f }, { 182, 58, 1.1f, 0.6f }, { 262, 40, 1.3f, 0.7f }, { 330, 84, 1.1f, 0.55f },
        { 372, 138, 1.4f, 0.75f }, { 96, 170, 1.1f, 0.5f }, { 220, 128, 1.0f, 0.5f }, { 300, 182, 1.2f, 0.55f },
        { 408, 214, 1.0f, 0.45f }, { 70, 236, 1.0f, 0.4f }, { 150, 226, 1.1f, 0.45f }, { 250, 250, 0.9f, 0.35f },
        { 350, 270, 0.9f, 0.3f }, { 194, 300, 0.8f, 0.25f },
    };
    /**
     * Only positions: each gets a fixed faint halo of radius 9 and a white core of 2.4.
     */
    private static final float[][] BRIGHT_STARS = {
        { 150, 112 }, { 236, 86 }, { 322, 122 },
    };
    /**
     * City lights as {x, y, radius} along the skyline band near y≈480.
     */
    private static final float[][] LIGHTS = {
        { 312, 487, 1.3f }, { 330, 485, 1.1f }, { 348, 484, 1.4f }, { 364, 482, 1.0f }, { 380, 481, 1.3f },
        { 398, 479, 1.1f }, { 414, 478, 1.4f }, { 432, 476, 1.0f }, { 450, 475, 1.3f }, { 466, 474, 1.1f },
        { 404, 490, 1.0f }, { 436, 488, 1.2f }, { 458, 492, 1.0f },
    };
    /**
     * FLICKER starts and ends at 0.82, so each cycle loops without a jump. Because drawLive
     * subtracts FLICKER[0], the live glow alpha runs from 0 up to 0.18, e.g. round(255×0.18) = 46
     * at the peak.
     */
    private static final float[] FLICKER_AT = { 0f, 0.38f, 0.62f, 0.8f, 1f };
    private static final float[] FLICKER = { 0.82f, 1f, 0.90f, 0.97f, 0.82f };

    static final class Model {
        String special = "", parsha = "", verse = "";
        String haftarahName = "", haftarahRef = "";
        String candles = "", candlesHint = "";  // hint: "ביום שישי" / "היום" / "אמש"
        String exit = "", rabbeinuTam = "";
        String[][] eve = new String[0][];  // rows: { label, time } — empty time → "—"
        String[][] day = new String[0][];
        /**
         * Every field is joined with '|', including each row's label and time. A fresh, empty
         * Model therefore yields nine pipes, not "".
         */
        String key() {
            StringBuilder k = new StringBuilder(special).append('|').append(parsha).append('|')
                .append(verse).append('|').append(haftarahName).append('|').append(haftarahRef)
                .append('|').append(candles).append('|').append(candlesHint).append('|')
                .append(exit).append('|').append(rabbeinuTam);
            for (String[] r : eve) k.append('|').append(r[0]).append(r[1]);
            for (String[] r : day) k.append('|').append(r[0]).append(r[1]);
            return k.toString();
        }
    }

    private Model model = new Model();
    /**
     * Starting from "" means the first setModel always differs from any model key and triggers a
     * static redraw.
     */
    private String key = "";

    /**
     * Arch outline of the glass. drawLive clips to it so the twinkle and flames never spill onto
     * the frame.
     */
    private final Path opening = Board.archPath(OX, OY, OW, OH, 2);
    private final Paint flicker = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint twinkle = Board.fill(0xFFFFFFFF);

    /**
     * The gradient is set once. Later code only changes the paint's alpha.
     */
    ShabbatView(Context ctx) { super(ctx); flicker.setShader(flameGlow()); }

    void setModel(Model m) {
        model = m;
        String k = m.key();
        if (!k.equals(key)) { key = k; invalidateStatic(); }
    }

    @Override protected Board.Wall wall() {
        Board.Wall w = new Board.Wall()
            .glow(0.52f, 0.56f, 900, 720, 0xFF1C1D29, 0xFF15131A, 0xFF0E0C0B, 0.50f)
            .spill(904, 520, 560, 480, 0x5D7BC4, 0.16f)
            .spill(904, 860, 420, 260, 0xFFB060, 0.18f);
        w.mottle = 0.10f; w.bevel = 0xFFE6ECFF; w.bevelAlpha = 0.03f;
        w.jointAlpha = 0.45f; w.vignette = 0.65f;
        return w;
    }

    /**
     * Window is drawn between the two text blocks, so its caption and scene sit over the wall but
     * under nothing else.
     */
    @Override protected void drawContent(Canvas c) {
        drawParsha(c);
        drawWindow(c);
        drawTimes(c);
    }

    // ---- parsha + times panel -------------------------------------------

    private void drawParsha(Canvas c) {
        // parsha (right margin)
        Paint e = Board.sans(400, 30, Board.CANDLE_SOFT);
        Board.draw(c, model.special, 1824, Board.top(e, 172), e, Board.ALIGN_RIGHT);
        float py = Board.lh(e) + 6 + 172;
        // With no parsha name, the heading shows a generic "Shabbat shalom" greeting instead.
        String big = model.parsha.isEmpty() ? "שבת שלום" : "פרשת " + model.parsha;
        Paint h1 = Board.serif(900, 128, Board.INK);
        Board.fitSize(big, h1, 128, 72, 560);
        float h1Base = Board.baseline(h1, py, 1.02f);
        Board.gold(c, big, 1824, h1Base, h1, Board.ALIGN_RIGHT); sheen(big, 1824, h1Base, h1, Board.ALIGN_RIGHT);
        // Advances by the heading's line box, 1.02 × text size, plus an 18-unit gap. The size may
        // be smaller than 128 after fitSize.
        py += h1.getTextSize() * 1.02f + 18;
        Paint v = Board.serif(400, 38, Board.INK_SOFT);
        for (String line : Board.wrap(model.verse, v, 560, 3)) {
            Board.draw(c, line, 1824, Board.baseline(v, py, 1.5f), v, Board.ALIGN_RIGHT);
            // Each verse line takes 57 units, i.e. 38 × 1.5, matching the baseline factor above.
            py += 57;
        }
        py += 24;
        if (!model.haftarahName.isEmpty() || !model.haftarahRef.isEmpty()) {
            Paint refPaint = Board.sans(300, 26, Board.FAINT);
            Paint namePaint = Board.serif(700, 38, Board.INK);
            // Right-anchored phrase, RTL: label at right, then title, then the reference
            // ellipsized into the space left towards the column edge.
            float top = Board.top(namePaint, py);
            // Board.draw returns the drawn width, so refRight ends up 16 units left of the label.
            // E.g. a 70-wide label gives 1824 − 86 = 1738.
            float refRight = 1824 - (Board.draw(c, "הפטרה", 1824, top, refPaint, Board.ALIGN_RIGHT) + 16);
            if (!model.haftarahName.isEmpty())
                refRight -= Board.draw(c, Board.fit(model.haftarahName, namePaint, refRight - 1264 - 120),
                    refRight, top, namePaint, Board.ALIGN_RIGHT) + 16;
            Board.draw(c, Board.fit(model.haftarahRef, refPaint, refRight - 1264), refRight, top, refPaint, Board.ALIGN_RIGHT);
        }

        // evening & day columns, bottom-aligned at y=954
        Paint head = Board.serif(700, 34, Board.GOLD);
        Paint rowL = Board.sans(400, 28, Board.INK_SOFT);
        Paint rowT = Board.digits(300, 42, Board.INK);
        float rowH = Board.lh(rowT);
        // The top is computed backwards so the taller column ends at 954. It subtracts the header
        // line, a 10 gap, a 1-unit rule and (rowH + 12) per row of whichever list is longer. Both
        // columns share this top.
        float topY = 954 - (Board.lh(head) + 10 + 1) - Math.max(model.eve.length, model.day.length) * (rowH + 12);
        drawPrayerColumn(c, 1824, 1566, topY, "ערב שבת", model.eve, head, rowL, rowT, rowH);
        drawPrayerColumn(c, 1522, 1264, topY, "שבת קודש", model.day, head, rowL, rowT, rowH);
    }

    private static void drawPrayerColumn(Canvas c, float right, float left, float top,
            String head, String[][] rows, Paint headP, Paint rowL, Paint rowT, float rowH) {
        Board.draw(c, head, right, Board.top(headP, top), headP, Board.ALIGN_RIGHT);
        float ry = top + Board.lh(headP) + 10;
        // A thin gold rule, one unit high, separates the header from the rows.
        c.drawRect(left, ry, right, ry + 1, Board.fill(Board.rgba(0xC9, 0x9A, 0x48, 0.40f)));
        ry += 1;
        for (String[] r : rows) {
            ry += 12;
            Board.ledger(c, right, left, Board.top(rowT, ry), r[0], rowL,
                r[1].isEmpty() ? "—" : r[1], rowT, Board.rgba(0xC9, 0xB6, 0x93, 0.30f), 12);
            ry += rowH;
        }
    }

    // ---- the two big times ----------------------------------------------

    private void drawTimes(Canvas c) {
        Paint lab = Board.sans(400, 32, Board.CANDLE_SOFT);
        Paint hint = Board.sans(300, 24, Board.FAINT);
        Paint giant = Board.digits(200, 184, Board.INK); giant.setLetterSpacing(-0.027173912f);
        Paint labB = Board.sans(400, 32, Board.MOON_LABEL);
        Paint gB = Board.digits(200, 152, Board.INK); gB.setLetterSpacing(-0.02631579f);
        Paint tamLab = Board.sans(300, 28, Board.MUTED_2);
        Paint tamVal = Board.digits(300, 44, Board.MOON);

        // Total block height. 180.32 = 184 × 0.98 and 148.96 = 152 × 0.98 are the two giant-digit
        // line boxes, and 34 + 9 + 34 is the divider spacing. The Rabbeinu Tam line counts only
        // when present.
        float h = Board.lh(lab) + 180.32f + 34 + 9 + 34 + Board.lh(labB) + 148.96f
            + (model.rabbeinuTam.isEmpty() ? 0 : Board.lh(tamVal) + 14);
        // Centres the block vertically in the band from 172 to 954 (172 + 782).
        float y = 172 + (782 - h) / 2;

        // candles: label (right) + hint (left)
        float ly = Board.top(lab, y);
        Board.draw(c, "הדלקת נרות", 584, ly, lab, Board.ALIGN_RIGHT);
        Board.draw(c, model.candlesHint, 96, ly, hint, Board.ALIGN_LEFT);
        y += Board.lh(lab);
        String candles = model.candles.isEmpty() ? "—" : model.candles;
        float cb = Board.baseline(giant, y, 0.98f);
        Board.glow(c, candles, 584, cb, giant, Board.ALIGN_RIGHT, Board.rgba(0xFF, 0xA0, 0x46, 0.28f), 34, 10);
        Board.leaf(c, candles, 584, cb, giant, Board.ALIGN_RIGHT, Board.CANDLE_LEAF, Board.LEAF_POS);

        // 214.32 = 180.32 + 34: past the candle digits and the gap above the divider. Adding 34 +
        // 9 next clears the divider, keeping y in step with h.
        y += 214.32f;
        Board.divider(c, 96, 584, 4 + y, 9);
        y += 34 + 9;

        // exit: label (right) + מוצאי שבת (left)
        ly = Board.top(labB, y);
        Board.draw(c, "צאת השבת", 584, ly, labB, Board.ALIGN_RIGHT);
        Board.draw(c, "מוצאי שבת", 96, ly, hint, Board.ALIGN_LEFT);
        y += Board.lh(labB);
        String exit = model.exit.isEmpty() ? "—" : model.exit;
        float eb = Board.baseline(gB, y, 0.98f);
        Board.glow(c, exit, 584, eb, gB, Board.ALIGN_RIGHT, Board.rgba(0x78, 0x96, 0xDC, 0.25f), 30, 10);
        Board.leaf(c, exit, 584, eb, gB, Board.ALIGN_RIGHT, Board.MOON_LEAF, Board.LEAF_POS);

        y += 148.96f;
        if (!model.rabbeinuTam.isEmpty()) {
            float ty = Board.top(tamVal, y + 14);
            float rw = Board.draw(c, "רבנו תם", 584, ty, tamLab, Board.ALIGN_RIGHT);
            // Label and value are both right-aligned: the value ends 14 units left of the label's
            // measured width.
            Board.draw(c, model.rabbeinuTam, 584 - rw - 14, ty, tamVal, Board.ALIGN_RIGHT);
        }
    }

    // ---- the window ------------------------------------------------------

    private void drawWindow(Canvas c) {
        // archWindow draws the frame and glass, calls drawScene in 480×600 glass coordinates, and
        // returns the sill's bottom edge used to place the caption.
        float sillBottom = Board.archWindow(c, FX, FY, FW, FH, new int[]{0xFF3A3532, 0xFF2A2522, 0xFF201C19},
            0xFF4C4642, 0xFF34302C, 0xFF4E4844, 0xFF36312D, 0xFF26221F, 0xFF5D7BC4, 0.16f, this::drawScene);

        // caption under the sill
        Paint caption = Board.serif(700, 54, Board.INK);
        // 924 is the frame's horizontal centre: 664 + 520/2.
        Board.gold(c, "שבת שלום", 924, Board.baseline(caption, sillBottom + 22, 1.1f), caption, Board.ALIGN_CENTER);
    }

    private void drawScene(Canvas c, float w, float h) {
        // sky
        c.drawRect(0, 0, w, h, Board.fill(Board.vertical(0, h,
            new int[]{ 0xFF0A1430, 0xFF1A2C58, 0xFF3A4476, 0xFF86688A, 0xFFE39A66, 0xFFF0AE74, 0xFFF0AE74 },
            new float[]{ 0f, 0.42f, 0.62f, 0.73f, 0.785f, 0.80f, 1f })));
        // stars
        for (float[] s : STARS) c.drawCircle(s[0], s[1], s[2], Board.fill(Board.alpha(0xFFFFFFFF, s[3])));
        for (float[] cp : BRIGHT_STARS) {
            c.drawCircle(cp[0], cp[1], 9, Board.fill(Board.alpha(0xFFDCE6FF, 0.18f)));
            c.drawCircle(cp[0], cp[1], 2.4f, Board.fill(0xFFFFFFFF));
        }
        // city + lights
        c.drawRect(0, 480, w, 600, Board.fill(Board.vertical(480, 600,
            new int[]{ 0xFF7A5C72, 0xFF2C2D4A, 0xFF0E1222 }, new float[]{ 0f, 0.30f, 1f })));
        c.drawPath(Board.svg("M286 490 C330 484 392 478 480 472 L480 600 L300 600 C296 540 292 510 286 490 Z"),
            Board.fill(0xFF0F1220));
        Paint li = Board.fill(Board.CANDLE_SOFT);
        for (float[] l : LIGHTS) c.drawCircle(l[0], l[1], l[2], li);
        Paint mast = Board.stroke(Board.alpha(Board.CANDLE_SOFT, 0.35f), 1.2f);
        c.drawPath(Board.svg("M312 494 V506 M348 491 V505 M380 488 V500 M414 486 V498 M450 483 V494"), mast);
        // candle glow behind the sticks (flame tip at y=363 in window units)
        Paint gl = new Paint(flicker); gl.setAlpha(209);
        drawGlow(c, 176, gl); drawGlow(c, 304, gl);
        // brass candlesticks with their candles
        candlestick(c, 176); candlestick(c, 304);
        // window reflection
        c.drawRect(0, 0, w, h, Board.fill(new LinearGradient(0, 0, w, h,
            new int[]{ Board.rgba(0xFF, 0xFF, 0xFF, 0.07f), Board.rgba(0xFF, 0xFF, 0xFF, 0f) },
            new float[]{0, 0.4f}, Shader.TileMode.CLAMP)));
    }

    /**
     * Centred on the origin with radius 120. drawGlow translates to each flame before drawing a
     * 120-radius circle with it.
     */
    private static RadialGradient flameGlow() {
        return new RadialGradient(0, 0, 120, new int[]{
            Board.rgba(0xFF, 0xF1, 0xCF, 0.9f), Board.rgba(0xFF, 0xC5, 0x6E, 0.5f),
            Board.rgba(0xFF, 0x9F, 0x45, 0.14f), Board.rgba(0xFF, 0x9F, 0x45, 0f) },
            new float[]{0, 0.2f, 0.55f, 1f}, Shader.TileMode.CLAMP);
    }

    private static void drawGlow(Canvas c, float cx, Paint glow) {
        c.save();
        c.translate(cx, 363 - 17);   // centred 17 above the flame tip
        c.drawCircle(0, 0, 120, glow);
        c.restore();
    }

    /** One brass candlestick (base at y=600) and its candle (372..464), without a flame. */
    private static void candlestick(Canvas c, float cx) {
        // The shapes are written for the candle at x = 176. Shifting by cx − 176 reuses them for
        // the second stick, e.g. 304 − 176 = 128.
        c.save(); c.translate(cx - 176, 0);
        c.drawPath(Board.svg("M132 600 H220 L208 580 H144 Z"), Board.brass(132, 220));
        c.drawRect(168, 472, 184, 582, Board.brass(168, 184));
        c.drawOval(159, 521, 193, 535, Board.brass(159, 193));
        c.drawOval(163, 556, 189, 568, Board.brass(163, 189));
        c.drawPath(Board.svg("M148 462 H204 L194 476 H158 Z"), Board.brass(148, 204));
        c.drawRoundRect(164, 372, 188, 464, 2, 2, Board.fill(Board.horizontal(164, 188,
            new int[]{ 0xFFC9BCA6, 0xFFFFF8EA, 0xFFD8CBB4 }, new float[]{0, 0.4f, 1f})));
        // Wick runs up to y = 364, just under the flame tip at 363 that drawLive uses.
        c.drawLine(176, 372, 176, 364, Board.stroke(0xFF2A1F12, 2));
        c.restore();
    }

    // ---- the living one ---------------------------------------------------

    @Override protected void drawLive(Canvas c, float t) {
        c.save();
        c.clipPath(opening);
        // Clip first, then translate, so the scene-unit star and flame positions line up with the
        // static scene drawn inside the window.
        c.translate(OX, OY);
        // faint twinkle
        for (int i = 0; i < STARS.length; i++) {
            float[] s = STARS[i];
            // Each star gets its own speed, 0.45 + (i mod 5) × 0.11, and phase, i × 2.1. Only sine
            // peaks above 0.6 show. E.g. w = 0.8 gives u = 0.5, alpha round(255 × 0.225) = 57, and
            // radius × 1.25.
            float w = (float) Math.sin(t * (0.45f + (i % 5) * 0.11f) + i * 2.1f);
            if (w <= 0.6f) continue;
            float u = (w - 0.6f) / 0.4f;
            twinkle.setAlpha(Math.round(255 * Math.min(1f, 0.9f * u * u)));
            c.drawCircle(s[0], s[1], s[2] * (1f + u * 0.5f), twinkle);
        }
        // two flames, each its own cycle
        float a = Board.keyframes(t, 4.6f, FLICKER_AT, FLICKER) - FLICKER[0];
        // A different cycle length and a 1.3 time offset keep the two flames from pulsing
        // together.
        float b = Board.keyframes(t + 1.3f, 5.3f, FLICKER_AT, FLICKER) - FLICKER[0];
        // Clamped at zero so a keyframe value below the baseline never gives a negative alpha.
        flicker.setAlpha(Math.round(255 * Math.max(0, a)));
        drawGlow(c, 176, flicker);
        flicker.setAlpha(Math.round(255 * Math.max(0, b)));
        drawGlow(c, 304, flicker);
        // Flames are drawn after both glows, so each flame sits over its own glow and the
        // neighbour's.
        Flame.burn(c, 176, 363, 44, 42, 0.5f, 10, t, 0);
        Flame.burn(c, 304, 363, 44, 42, 0.5f, 10, t, 1);
        c.restore();
    }

}
