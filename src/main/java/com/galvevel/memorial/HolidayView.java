/*
 * Renders a holiday board in two layers: a static layer with an arched window onto a night sky and
 * moon, the title block, and day or exit-time columns, and a live layer that pulses the moon glow,
 * twinkles stars and burns candle flames. setModel swaps the model and calls invalidateStatic only
 * when the model's key string changes. drawContent rebuilds the static layer and gathers candle
 * flame anchors into the shared flames array. drawLive reads that array and the current moon phase
 * on every frame.
 */
package com.galvevel.memorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

/**
 * Holiday board: an arched window onto a night sky with a phased moon, the
 * title block beside it, and below either the day columns (time ledgers,
 * candle rows with live flames) or an exit-time column.
 */
final class HolidayView extends BoardView {
    static final class Model {
        String title = "", subtitle = "", date = "";
        final List<Column> columns = new ArrayList<>();
        boolean preview;
        float moon = 1;       // 0..1 illuminated
        boolean waning;
        /** Caption shown when there are no columns; empty = draw nothing. */
        String empty = "";

        /**
         * Joins every drawn field, including each column and row, into one string, so setModel can
         * tell whether the static picture needs redrawing with a single equals check.
         */
        String key() {
            StringBuilder b = new StringBuilder(title);
            b.append('|').append(subtitle).append('|').append(date).append('|')
                    .append(preview).append('|').append(moon).append(waning).append('|').append(empty);
            for (Column c : columns) {
                b.append('|').append(c.title).append(c.hint).append(c.exit)
                        .append(c.exitTime).append(c.note);
                for (Row r : c.rows) b.append(',').append(r.label).append(r.time).append(r.candle);
            }
            return b.toString();
        }
    }

    static final class Column {
        String title = "", hint = "";
        boolean exit;
        final List<Row> rows = new ArrayList<>();
        String exitTime = "", note = "";
    }

    static final class Row {
        final String label, time;
        final boolean candle;
        Row(String label, String time, boolean candle) {
            this.label = label; this.time = time; this.candle = candle;
        }
    }

    private static final float WX = 116, WY = 176;        // window origin
    private static final String ARCHES = "M0 370 V130 A130 130 0 0 1 260 130 V370 Z"
            + " M290 370 V130 A130 130 0 0 1 550 130 V370 Z"
            + " M580 370 V130 A130 130 0 0 1 840 130 V370 Z";
    // x, y, radius, opacity
    private static final float[][] STARS = {
            {70, 60, 1.2f, .6f}, {180, 40, 1f, .45f}, {120, 130, .9f, .35f}, {350, 50, 1.1f, .5f},
            {470, 80, 1f, .4f}, {510, 30, 1.2f, .55f}, {640, 56, 1.1f, .5f}, {760, 44, 1.3f, .6f},
            {700, 140, .9f, .35f}};

    private static final float MOON_X = 420, MOON_Y = 258;
    private static final float[] MOON_AT = {0, .5f, 1}, MOON_OP = {0.82f, 1f, 0.82f};

    /**
     * Replaced on every setModel call, so drawLive picks up a new moon phase at once even when the
     * static key is unchanged.
     */
    private Model model = new Model();
    private String key = "";
    private final Paint moonGlow = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    // Candle flame anchors (flat x, y, size triples) for the live canvas.
    private volatile float[] flames = new float[0];
    /**
     * Scratch list that drawDay appends to; it is cleared at the start of each drawColumns pass.
     */
    private final List<Float> flameSpots = new ArrayList<>();

    private final Path arches = Board.svg(ARCHES);
    private final Paint twinkle = Board.fill(0xffffffff);

    HolidayView(Context context) {
        super(context);
        // The gradient is centred on the moon with radius 170, the same radius as the halo circles
        // drawn in drawSky and drawLive, so it fades to transparent exactly at the circle's edge.
        moonGlow.setShader(new RadialGradient(MOON_X, MOON_Y, 170,
                new int[]{Board.rgba(255, 242, 216, .7f), Board.rgba(255, 224, 180, .32f),
                        Board.rgba(246, 184, 142, 0f)},
                new float[]{0, .22f, 1}, Shader.TileMode.CLAMP));
    }

    /**
     * The model is always stored, but invalidateStatic runs only when the key differs, so repeated
     * identical models cost one string build and no repaint.
     */
    void setModel(Model next) {
        model = next;
        String nextKey = next.key();
        if (!nextKey.equals(key)) {
            key = nextKey;
            invalidateStatic();
        }
    }

    @Override protected Board.Wall wall() {
        Board.Wall w = new Board.Wall()
                .glow(0.3f, 0.4f, 1100, 640, 0xFF261E22, 0xFF1A1513, 0xFF100D0B, 0.55f)
                .spill(520, 380, 720, 420, 0xD88AA0, 0.15f);
        w.vignette = 0.6f;
        return w;
    }

    @Override protected void drawContent(Canvas canvas) {
        // Cleared first so that a board with no columns leaves no flames from an earlier layout
        // for drawLive to draw.
        flames = new float[0];
        drawWindow(canvas);
        drawTitle(canvas);
        if (model.columns.isEmpty()) {
            if (!model.empty.isEmpty()) {
                canvas.drawRect(96, 610, 1824, 611, Board.fill(Board.rgba(201, 154, 72, 0.35f)));
                Paint empty = Board.sans(300, 40, Board.MUTED);
                Board.draw(canvas, model.empty, 960, centre(empty, 780), empty, Board.ALIGN_CENTER);
            }
        } else {
            drawColumns(canvas);
        }
    }

    private void drawTitle(Canvas canvas) {
        Paint subPaint = Board.serif(500, 46, Board.INK);
        Paint datePaint = Board.sans(300, 32, Board.MUTED);
        float subH = Board.lh(subPaint);
        // The subtitle line is laid out to end at y 546, and the title sits 22 px above the
        // subtitle's top, with its glyph span taken as 0.92 of its text size.
        float subTop = 546f - subH;
        float subBase = Board.top(subPaint, subTop);

        Paint titlePaint = Board.serif(900, 220, Board.INK);
        // Shrinks the title from 220 down to a floor of 110 to fit 788 px, so long titles keep
        // their right edge at 1824 and grow no wider.
        Board.fitSize(model.title, titlePaint, 220, 110, 788);
        float visual = titlePaint.getTextSize() * 0.92f;  // cap-height span under the pen
        float titleBase = Board.baseline(titlePaint, subTop - 22 - visual, 0.92f);
        float titleRight = 1824;
        Board.glow(canvas, model.title, titleRight, titleBase, titlePaint, Board.ALIGN_RIGHT,
                Board.rgba(240, 180, 90, 0.18f), 30, 12);
        Board.gold(canvas, model.title, titleRight, titleBase, titlePaint, Board.ALIGN_RIGHT);
        sheen(model.title, titleRight, titleBase, titlePaint, Board.ALIGN_RIGHT);

        // subtitle at the right edge; the date sits before it, after a diamond.
        float right;
        if (!model.subtitle.isEmpty()) {
            // The value Board.draw returns for the subtitle plus a 20 px gap moves the right edge
            // left, so the date ends just before the subtitle.
            right = titleRight - (Board.draw(canvas, model.subtitle, titleRight, subBase, subPaint, Board.ALIGN_RIGHT) + 20);
            if (!model.date.isEmpty()) {
                float dm = 4;
                float cy = subTop + Board.lh(subPaint) / 2;
                canvas.drawPath(Board.diamondPath(right - dm, cy, 8), Board.fill(Board.BRASS));
                // 28 px reserved for the diamond, which is centred 4 px left of the current edge,
                // with half-size 8, on the subtitle's vertical middle.
                right -= 28;
            }
        } else {
            right = titleRight;
        }
        // The date is clipped to the space between x 1036 and its right edge, which keeps it clear
        // of the window, whose sill ends at 976.
        String date = Board.fit(model.date, datePaint, right - 1036);
        Board.draw(canvas, date, right, subBase, datePaint, Board.ALIGN_RIGHT);
        if (model.preview) {
            Paint prev = Board.sans(400, 26, Board.CANDLE_SOFT);
            Board.draw(canvas, "תצוגה מקדימה לבדיקה", titleRight, Board.top(prev, 180), prev, Board.ALIGN_RIGHT);
        }
    }

    private void drawColumns(Canvas canvas) {
        flameSpots.clear();
        canvas.drawRect(96, 610, 1824, 611, Board.fill(Board.rgba(201, 154, 72, 0.35f)));
        int count = model.columns.size();
        // Columns run right to left, and a single column still takes only half the 1728 px width.
        // For example, with three columns colW is 576, so the right edges fall at 1824, 1248 and
        // 672.
        float colW = 1728f / Math.max(2, count);
        int maxRows = 1;
        // Row height is shared by all day columns, so it depends on the tallest one; exit columns
        // are skipped, and the floor of 1 keeps the division in drawDay from being zero.
        for (Column col : model.columns) if (!col.exit) maxRows = Math.max(maxRows, col.rows.size());
        float bodyTop = 641;
        float titleH = Board.lh(Board.serif(700, 40, Board.GOLD));
        float bodyStart = bodyTop + titleH;
        float bodyH = 954 - bodyStart;

        for (int i = 0; i < count; i++) {
            float right = 1824 - i * colW;
            // Every column but the first keeps 56 px clear of the divider on its right, and every
            // column but the last keeps 56 px clear on its left.
            float pad = i > 0 ? 56 : 0;
            float left = right - colW + (i < count - 1 ? 56 : 0);
            float colRight = right - pad;
            if (i > 0) {
                float divX = right;
                canvas.drawRect(divX - 0.5f, bodyTop, divX + 0.5f, 954, Board.fill(Board.rgba(201, 154, 72, 0.25f)));
            }
            Column col = model.columns.get(i);
            if (col.exit) drawExit(canvas, col, colRight, left, bodyTop);
            else drawDay(canvas, col, colRight, left, bodyTop, bodyH, maxRows, flameSpots);
        }
        // candle flame anchors collected by drawDay, published whole for the
        // live canvas.
        int n = flameSpots.size();
        float[] spots = new float[n];
        for (int i = 0; i < n; i++) spots[i] = flameSpots.get(i);
        flames = spots;
    }

    private static float header(Canvas canvas, String title, String hint, int color,
                                float right, float left, float y) {
        Paint tp = Board.serif(700, 40, color);
        Paint hp = Board.sans(300, 24, Board.FAINT);
        float tTop = Board.top(tp, y);
        float hw = Board.width(hint, hp);
        // The title shrinks from 40 to at most 28 to leave room for the hint plus 16 px. The
        // returned offset uses the unshrunk 40 px line height, so rows start at the same y in
        // every column.
        Board.fitSize(title, tp, 40, 28, right - left - hw - 16);
        Board.draw(canvas, title, right, tTop, tp, Board.ALIGN_RIGHT);
        Board.draw(canvas, hint, left, tTop, hp, Board.ALIGN_LEFT);
        return y + Board.lh(Board.serif(700, 40, color));
    }

    private static void drawDay(Canvas canvas, Column col, float right, float left,
                                float bodyTop, float bodyH, int maxRows, List<Float> spots) {
        float rowsTop = header(canvas, col.title, col.hint, Board.GOLD, right, left, bodyTop);
        if (col.rows.isEmpty()) return;

        Paint timeP = Board.digits(300, 54, Board.INK);
        // Rows get their natural height (the line height plus 16) unless maxRows would overflow
        // the body, in which case they share it evenly.
        float rowH = Math.min(Board.lh(timeP) + 16, (bodyH + 10) / maxRows);
        // Digits scale with the row. With a hypothetical 54 px line height of 70 and a row budget
        // of 60, timeSize = 48 × 54 / 70 ≈ 37.
        float timeSize = Math.min(54, (rowH - 12) * 54 / (Board.lh(timeP) + 16 - 16));
        // Labels follow the digits but stay within 24 to 30: at timeSize 54 the formula gives 34,
        // which is capped to 30, and at 37 it gives about 24.6.
        float labelSize = Math.max(24, Math.min(30, 30 * timeSize / 54 + 4));
        Paint labelP = Board.sans(400, labelSize, Board.INK_SOFT);
        Paint gleamLabel = Board.sans(500, labelSize, Board.CANDLE_SOFT);
        timeP.setTextSize(timeSize);
        Paint gleamDigits = Board.digits(400, timeSize, Board.CANDLE);

        float y = rowsTop;
        for (Row row : col.rows) {
            // y is advanced before drawing, so each row's text sits in the lower part of its slot,
            // centred on half a line height above the slot's bottom.
            y += rowH;
            float mid = y - Board.lh(timeP) / 2;
            float base = centre(timeP, mid);
            // A missing or empty time shows a dash instead of leaving the ledger blank.
            String t = row.time == null || row.time.isEmpty() ? "—" : row.time;
            if (row.candle) {
                // candle row: warm glow behind the time, room for the flame at the right
                float side = labelSize * 0.95f;
                // Right-side padding reserves room for the flame, whose anchor sits 0.18 × side in
                // from the column's right edge and 2 px below the baseline.
                float padding = 14 + side * 0.36f;
                // flame anchor: x, y, size
                spots.add(right - 0.18f * side);
                spots.add(base + 2);
                spots.add(side);
                Board.glow(canvas, t, left, base, gleamDigits, Board.ALIGN_LEFT, Board.rgba(255, 170, 70, 0.4f), 24, 0);
                // Labels may use at most 62% of the column width, minus the flame padding on
                // candle rows, leaving the rest for the time and the ledger line.
                String caption = Board.fit(row.label, gleamLabel, (right - left) * 0.62f - padding);
                Board.ledger(canvas, right - padding, left, base, caption, gleamLabel, t,
                        gleamDigits, Board.rgba(255, 197, 110, 0.45f), 14);
            } else {
                String caption = Board.fit(row.label, labelP, (right - left) * 0.62f);
                Board.ledger(canvas, right, left, base, caption, labelP, t, timeP,
                        Board.rgba(201, 182, 147, 0.3f), 14);
            }
        }
    }

    private static void drawExit(Canvas canvas, Column col, float right, float left, float bodyTop) {
        float rowsTop = header(canvas, col.title, col.hint, Board.MOON_LABEL, right, left, bodyTop);
        rowsTop += 6;
        Paint val = Board.digits(200, 150, Board.INK);
        val.setLetterSpacing(-0.026666667f);
        String t = col.exitTime.isEmpty() ? "—" : col.exitTime;
        float base = Board.baseline(val, rowsTop, 1f);
        Board.glow(canvas, t, right, base, val, Board.ALIGN_RIGHT, Board.rgba(120, 150, 220, 0.22f), 30, 10);
        Board.leaf(canvas, t, right, base, val, Board.ALIGN_RIGHT, Board.MOON_LEAF, Board.LEAF_POS);
        Paint note = Board.sans(300, 26, Board.MUTED_2);
        // The note sits 158 px below the top of the 150 px exit digits, so it lines up under them.
        Board.draw(canvas, Board.fit(col.note, note, right - left), right, Board.top(note, rowsTop + 158), note, Board.ALIGN_RIGHT);
    }

    private void drawWindow(Canvas canvas) {
        // The sill sits from y 544 to 566; the arches, drawn from (116, 176) and 370 tall, end at
        // 546, so the sill overlaps their bottom edge.
        RectF r = new RectF(96, 544, 976, 566);
        Board.shadow(canvas, r, 3, 0, 16, 26, 0, Board.rgba(0, 0, 0, 0.5f));
        canvas.drawRoundRect(r, 3, 3, Board.fill(Board.vertical(r.top, r.bottom,
                new int[]{0xFF54473A, 0xFF3A3128, 0xFF2A231C}, new float[]{0, .45f, 1})));
        canvas.drawRect(r.left + 2, r.top, r.right - 2, r.top + 1, Board.fill(Board.rgba(255, 236, 200, 0.16f)));
        canvas.save();
        canvas.translate(WX, WY);
        // The inner save limits the clip to the sky and the inner shadow; the outline and
        // keystones are drawn after it is restored, so they are not cut off at the arch edge.
        canvas.save();
        canvas.clipPath(Board.svg(ARCHES));
        drawSky(canvas);
        // soft shadow inside the arch edges
        Paint blur = Board.stroke(Board.rgba(0, 0, 0, .55f), 40);
        blur.setMaskFilter(Board.blur(18));
        // Only the inside half of this blurred 40 px stroke survives the clip, so it reads as a
        // shadow cast inward from the arch edges.
        canvas.drawPath(Board.svg(ARCH_LINES), blur);
        canvas.restore();
        canvas.drawPath(Board.svg(ARCH_LINES), Board.stroke(Board.rgba(106, 90, 72, .8f), 2));
        // keystones above the arches
        canvas.drawPath(Board.svg("M112 -6 H148 L142 22 H118 Z M402 -6 H438 L432 22 H408 Z"
                + " M692 -6 H728 L722 22 H698 Z"), Board.fill(0xFF4A3E33));
        canvas.restore();
    }

    private static final String ARCH_LINES = "M0 370 V130 A130 130 0 0 1 260 130 V370 M290 370 V130 A130 130 0 0 1 550 130 V370 M580 370 V130 A130 130 0 0 1 840 130 V370";

    private void drawSky(Canvas canvas) {
        canvas.drawRect(0, 0, 840, 370, Board.fill(Board.vertical(0, 370,
                new int[]{0xFF141A3E, 0xFF33306A, 0xFF7A5384, 0xFFD88A86, 0xFFF2B08A, 0xFFF2B08A},
                new float[]{0, .35f, .58f, .73f, .8f, 1})));

        for (float[] star : STARS)
            canvas.drawCircle(star[0], star[1], star[2], Board.fill(Board.alpha(0xFFFFFFFF, star[3])));

        // Copied so that drawLive's changes to moonGlow's alpha never leak into the static halo.
        // The halo's opacity is the first keyframe value scaled by moon brightness.
        Paint halo = new Paint(moonGlow);
        halo.setAlpha(Math.round(255 * (MOON_OP[0] * glowStrength())));
        canvas.drawCircle(MOON_X, MOON_Y, 170, halo);
        Path moon = moonPath(MOON_X, MOON_Y, 34, model.moon, model.waning);
        canvas.drawCircle(MOON_X, MOON_Y, 34, Board.fill(Board.rgba(220, 230, 255, 0.05f)));
        canvas.drawPath(moon, Board.fill(new RadialGradient(MOON_X - 5.44f, MOON_Y - 8.16f,
                44.199997f, new int[]{0xFFFFFBF0, 0xFFFCE7C2, 0xFFF2CB95},
                new float[]{0, .7f, 1}, Shader.TileMode.CLAMP)));
        canvas.save();
        // Craters are clipped to the lit shape, so they vanish with the dark part of the moon.
        canvas.clipPath(moon);
        canvas.drawCircle(MOON_X - 10, MOON_Y - 8, 8, Board.fill(Board.alpha(0xFFD9C29E, 0.18f)));
        canvas.drawCircle(MOON_X + 10, MOON_Y + 8, 6, Board.fill(Board.alpha(0xFFD9C29E, 0.14f)));
        canvas.drawCircle(MOON_X + 4, MOON_Y - 14, 4, Board.fill(Board.alpha(0xFFD9C29E, 0.12f)));
        canvas.restore();

        Paint far = Board.fill(0xFF6E5A86);
        far.setAlpha(Math.round(255 * 0.75f));
        canvas.drawPath(Board.svg("M0 292 C80 280 150 286 230 276 C320 266 380 280 470 272 C560 264 640 282 720 274 C780 268 820 272 840 270 L840 370 L0 370 Z"), far);
        canvas.drawPath(Board.svg("M0 310 C90 298 170 306 260 296 C350 288 420 302 520 294 C610 287 700 300 840 292 L840 370 L0 370 Z"), Board.fill(0xFF3B3253));
        canvas.drawPath(Board.svg("M0 334 C120 322 220 330 330 320 C430 312 520 326 640 318 C730 312 800 320 840 316 L840 370 L0 370 Z"), Board.fill(0xFF1C1828));
    }

    private float glowStrength() {
        // Runs from 0.35 at new moon to 1 at full, with out-of-range phases clamped; a half moon
        // gives 0.675.
        return 0.35f + 0.65f * Math.max(0, Math.min(1, model.moon));
    }

    /** Illuminated crescent/gibbous Path within a circle. */
    static Path moonPath(float cx, float cy, float r, float phase, boolean waning) {
        Path circle = new Path();
        circle.addCircle(cx, cy, r, Path.Direction.CW);
        // Phases of 0.995 and above count as full, so near-full values give no thin dark sliver.
        if (phase >= 0.995f) return circle;
        Path lit = new Path();
        // Starts from the half disc on the lit side, the right half when waxing and the left half
        // when waning.
        lit.addRect(waning ? cx - r : cx, cy - r, waning ? cx : cx + r, cy + r, Path.Direction.CW);
        lit.op(circle, Path.Op.INTERSECT);
        float shadow = Math.abs(1 - 2 * phase);
        Path term = new Path();
        term.addOval(new RectF(cx - shadow * r, cy - r, cx + shadow * r, cy + r), Path.Direction.CW);
        // An ellipse of half-width |1 − 2·phase|·r acts as the terminator. Below half it is cut
        // away, leaving a crescent: at phase 0.25 with r 34, a 17 px-wide ellipse is removed. At
        // or above half it is added, giving a gibbous. At 0.5 the ellipse has zero width and the
        // half disc remains; at 0 it removes the whole half.
        lit.op(term, phase < 0.5f ? Path.Op.DIFFERENCE : Path.Op.UNION);
        return lit;
    }

    @Override protected void drawLive(Canvas canvas, float tsec) {
        // moon glow pulse on top of the static halo
        float overlay = Board.keyframes(tsec, 9f, MOON_AT, MOON_OP) - MOON_OP[0];
        canvas.save();
        canvas.translate(WX, WY);
        canvas.clipPath(arches);
        // Near-zero overlays are skipped to avoid drawing a 170 px gradient that would be almost
        // invisible.
        if (overlay > 0.002f) {
            moonGlow.setAlpha(Math.round(255 * (overlay * glowStrength())));
            canvas.drawCircle(MOON_X, MOON_Y, 170, moonGlow);
        }
        // twinkling stars
        for (int i = 0; i < STARS.length; i++) {
            float[] star = STARS[i];
            // Each star gets one of four speeds and its own phase offset, so they do not twinkle
            // together.
            float twk = (float) Math.sin(tsec * (0.5f + (i % 4) * 0.12f) + i * 2.4f);
            if (twk > 0.6f) {
                // Only the top of the sine wave shows. At twk 0.8, w is 0.5, the alpha is 0.85 ×
                // 0.25 ≈ 0.21, and the radius grows by 25%.
                float w = (twk - 0.6f) / 0.4f;
                twinkle.setAlpha(Math.round(255 * Math.min(1, 0.85f * w * w)));
                canvas.drawCircle(star[0], star[1], star[2] * (1 + 0.5f * w), twinkle);
            }
        }
        canvas.restore();
        // candle flames
        float[] flames = this.flames;
        // The i + 2 bound stops at the last complete triple.
        for (int i = 0; i + 2 < flames.length; i += 3) {
            float x = flames[i], y = flames[i + 1], r = flames[i + 2];
            // Each flame is lifted by 6% of its size above the anchor, and its triple index is
            // passed along with the time.
            Flame.burn(canvas, x, y - 0.06f * r, r, r * 1.3f, 0.35f, 10, tsec, i / 3);
        }
    }
}
