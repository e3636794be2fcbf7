/*
 * Draws a board in two layers: a static layer with the next prayer, today's prayer row, the zmanim
 * ledger and an arched window whose sky is tinted for the current minute, and a live layer with
 * the candle flame, the moving sun, twinkling stars and countdowns. drawContent runs computeSky
 * and then the three draw steps, which record positions and clip paths in fields that drawLive
 * reads later. setModel swaps the model, recomputes the sky colours and redraws the static layer
 * only when Model.key changes; otherwise it just invalidates. Clock times arrive as strings and
 * are parsed by DayTimes.minutes, whose negative result is treated as a missing time.
 */
package com.galvevel.memorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Daily Times board: the next prayer with its countdown candle and today's prayer row, the ledger of the
 * day's zmanim, and an arched window whose sky, sea and sun follow the real sunrise/sunset/alot/tzeit.
 */
final class DailyTimesView extends BoardView {

    /**
     * FX, FY, FW and FH are passed straight to Board.archWindow; OW and OH size the clip rectangle
     * and arch path, and OH - 120 = 440 is the same horizon y that drawSky and drawSun use.
     */
    private static final float FW = 500, FH = 600;
    private static final float FX = 120, FY = 176, OW = 460, OH = 560;
    /**
     * The inner window origin, (140, 196); drawSun translates by it.
     */
    private static final float OX = FX + 20, OY = FY + 20;

    /** Ridge outlines in window-local coordinates. */
    private static final String RIDGE_BACK = "M120 444 C170 430 210 420 262 410 C310 401 360 404 400 398 "
            + "C430 394 450 396 460 398 L460 560 L196 560 C168 506 142 466 120 444 Z";
    /**
     * Only the back ridge is subtracted from the live clips; the front ridge is filled with a
     * vertical gradient from y 393, its highest point, down to 560.
     */
    private static final String RIDGE_FRONT = "M176 452 C214 440 250 426 296 414 C336 404 372 396 410 394 "
            + "C436 393 452 396 460 400 L460 560 L240 560 C218 510 196 472 176 452 Z";

    // Gradient positions of the six sky colours. Each palette holds: 6 sky colours, 3 sea colours, the back
    // ridge, the front ridge top and bottom, the cloud colour and the star alpha in percent.
    private static final float[] SKY_POS = {0f, 0.36f, 0.60f, 0.72f, 0.786f, 1f};
    /**
     * Star alpha 100 gives starsAlpha 1, which also makes cloudAlpha in drawSky 0, so night shows
     * stars and no clouds.
     */
    private static final int[] NIGHT =  {0xFF070B1A, 0xFF0D1430, 0xFF142046, 0xFF1B2852, 0xFF22305A, 0xFF22305A, 0xFF141A2C, 0xFF0E1322, 0xFF080B14, 0xFF2A2C40, 0xFF101220, 0xFF080A12, 0xFF3A4260, 100};
    private static final int[] PREDAWN = {0xFF0B1230, 0xFF1A2350, 0xFF3A3C6A, 0xFF6A5578, 0xFF8E6A80, 0xFF8E6A80, 0xFF3A3450, 0xFF1E2236, 0xFF0C0F1A, 0xFF3A3A58, 0xFF181828, 0xFF0C0C16, 0xFF8A7090, 45};
    private static final int[] DAWN =   {0xFF1E3466, 0xFF45609A, 0xFFA98FA8, 0xFFF0B48C, 0xFFFFD9A0, 0xFFFFD9A0, 0xFFD9A88A, 0xFF6E6A84, 0xFF1D2236, 0xFF6E6A86, 0xFF2B2A3A, 0xFF14141D, 0xFFFBD3A8,  0};
    /**
     * DAY appears twice in computeSky's keyframes, so the colours hold still from sunrise + 80
     * minutes to sunset - 110 minutes.
     */
    private static final int[] DAY =    {0xFF2D5D9C, 0xFF4F86C6, 0xFF86B3DE, 0xFFB5D2EA, 0xFFD6E6EE, 0xFFD6E6EE, 0xFF8FB4CE, 0xFF4C7AA2, 0xFF1E3A5A, 0xFF7E8AA0, 0xFF33404A, 0xFF1A2229, 0xFFFFFFFF,  0};
    private static final int[] GOLDEN = {0xFF1E3A68, 0xFF4C6A97, 0xFFA396A3, 0xFFE2A777, 0xFFF6C98C, 0xFFF6C98C, 0xFFD79C70, 0xFF7C6A78, 0xFF1D2236, 0xFF6E6A86, 0xFF2B2A3A, 0xFF14141D, 0xFFFBD3A8,  0};
    private static final int[] DUSK =   {0xFF0A1430, 0xFF1A2C58, 0xFF3A4476, 0xFF86688A, 0xFFE39A66, 0xFFF0AE74, 0xFF7A5C72, 0xFF2C2D4A, 0xFF0E1222, 0xFF4A4260, 0xFF1C1A2A, 0xFF0E0E18, 0xFFE9A890, 40};

    /**
     * Each star is {x, y, radius} in window-local coordinates; drawSky paints them statically and
     * drawSun adds the twinkle over them.
     */
    private static final float[][] SKY_STARS = {
            {120, 96, 1.4f}, {182, 58, 1.1f}, {262, 40, 1.3f}, {330, 84, 1.1f}, {372, 138, 1.4f},
            {96, 170, 1.1f}, {220, 128, 1.0f}, {300, 182, 1.2f}, {408, 214, 1.0f},
            {70, 236, 1.0f}, {150, 226, 1.1f}, {250, 250, .9f}, {350, 270, .9f}, {194, 300, .8f},
            {60, 120, 1.0f}, {400, 60, 1.2f},
    };
    /**
     * The oval is centred at (230, 440) with radii 190 and 330, matching the sun's x = 230 +
     * 190·cos and y = 440 - 330·sin, so the drawn arc and the sun's path coincide.
     */
    private static final RectF ARC = new RectF(40, 110, 420, 770);
    /**
     * Horizontal strokes around the sun's x, all below the 440 horizon, drawn only inside the sea
     * clip.
     */
    private static final float[][] GLINTS = { // {dx start, dx end, y}
            {-24f, 24f, 448f}, {-18f, 18f, 458f}, {-28f, 28f, 470f},
            {-14f, 14f, 484f}, {-22f, 22f, 500f}, {-10f, 10f, 518f}
    };

    /**
     * Times are clock strings; any that fail to parse fall back to defaults in computeSky and
     * drawSun.
     */
    static final class Model {
        /** Prayer rows: {name, time}. */
        final List<String[]> prayers = new ArrayList<>();
        String heroLabel = "", heroTime = "";
        boolean heroTomorrow;
        String alot = "", sunrise = "", chatzot = "", sunset = "", tzeit = "";
        /** The day's zmanim rows: {name, time}. */
        final List<String[]> zmanim = new ArrayList<>();

        /**
         * Encodes every time, whether each has passed, the hero fields and now / 5, so the key
         * changes when a row's highlight or dimming would change and at least every five minutes
         * (now 600 to 604 all give bucket 120). Zmanim use >= now and prayers <= now, the same
         * tests drawLedger and drawHero use.
         */
        String key(int now) {
            StringBuilder sb = new StringBuilder();
            for (String[] z : zmanim) sb.append(z[1]).append(DayTimes.minutes(z[1]) >= now ? '+' : '-');
            for (String[] p : prayers) sb.append(p[0]).append(p[1]).append(DayTimes.minutes(p[1]) <= now ? '-' : '+');
            sb.append(heroLabel).append(heroTime).append(heroTomorrow).append('|').append(now / 5);
            return sb.toString();
        }
    }

    private Model model = new Model();
    private String key = "";
    private int cloud, ridgeBack, ridgeTop, ridgeBottom;
    private float starsAlpha, backAlpha;
    private boolean sunUp;
    /**
     * Each clip is built in a local Path and only then assigned, so drawLive never reads a
     * half-built path.
     */
    private volatile Path skyClip = new Path(), seaClip = new Path();
    /**
     * Written by drawHero and drawWindow for drawLive; heroFlameX stays 0 until drawHero has run,
     * which drawLive uses to skip the flame.
     */
    private float heroFlameX, heroFlameBase, heroInBaseline, heroInRight, sillLabelBaseline;
    private final int[] sky = new int[6], sea = new int[3];

    /**
     * drawHero also uses this paint to centre the countdown baseline, so both layers agree on its
     * metrics.
     */
    private final Paint inPaint = Board.sans(400, 38, Board.CANDLE);
    private final Paint sunLabel = Board.sans(400, 24, Board.CANDLE_SOFT), sunLabelPlain = Board.sans(300, 24, Board.MUTED_2);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint sunPaint = Board.fill(0xFFFFF3D2);
    private final Paint glintPaint = Board.stroke(0xFFFFE2B0, 2f);
    private final Paint donePaint = Board.stroke(Board.rgba(255, 240, 212, 0.6f), 2.5f), todoPaint = Board.stroke(Board.CANDLE, 3f);
    private final Paint starPaint = Board.fill(0xFFFFFFFF);

    DailyTimesView(Context context) {
        super(context);
        glintPaint.setStrokeCap(Paint.Cap.ROUND);
        donePaint.setStrokeCap(Paint.Cap.ROUND);
        todoPaint.setStrokeCap(Paint.Cap.ROUND);
        // Two pixels on, eight off: the dotted, untravelled part of the sun's arc.
        todoPaint.setPathEffect(new DashPathEffect(new float[]{2, 8}, 0));
        // The gradient is centred at the origin with radius 190, so drawSun translates to the sun
        // and draws a radius-190 circle to use it.
        glowPaint.setShader(new RadialGradient(0, 0, 190, new int[]{Board.rgba(255, 244, 214, 0.95f),
                Board.rgba(255, 212, 138, 0.7f), Board.rgba(247, 169, 94, 0.25f), Board.rgba(240, 140, 74, 0f)},
                new float[]{0f, 0.18f, 0.5f, 1f}, Shader.TileMode.CLAMP));
    }

    void setModel(Model m) {
        model = m;
        computeSky(DayTimes.nowMinutes());
        // computeSky runs even when the key is unchanged, because the live layer reads sky[0],
        // sea[2], ridgeBottom and starsAlpha, and invalidate() lets it pick them up.
        String k = m.key(DayTimes.nowMinutes()); // the static layer is redrawn only when the key changes
        if (!k.equals(key)) { key = k; invalidateStatic(); return; }
        invalidate();
    }

    /**
     * The wall's warm spill is stronger while sunUp, as last set by computeSky.
     */
    @Override protected Board.Wall wall() {
        return new Board.Wall()
                .glow(0.80f, 0.52f, 1000, 760, 0xFF2B2219, 0xFF1C1712, 0xFF110E0B, 0.52f)
                .spill(350, 560, 520, 460, 0xF0A866, sunUp ? 0.16f : 0.07f);
    }

    @Override protected void drawContent(Canvas canvas) {
        int now = DayTimes.nowMinutes();
        // Recomputed here so the static sky reflects the minute this layer is painted, not the
        // minute setModel ran.
        computeSky(now);
        drawHero(canvas, now);
        drawLedger(canvas, now);
        drawWindow(canvas, now);
    }

    /** The next prayer, its countdown candle and the row of today's prayers. */
    private void drawHero(Canvas c, int now) {
        Paint cap = Board.sans(300, 30, Board.MUTED);
        // The width returned by Board.draw gives the caption's left edge, and the brass rule runs
        // from 1284 to 18 px short of it.
        float captionLeft = 1824 - Board.draw(c, "התפילה הבאה", 1824, BoardView.centre(cap, 198), cap, Board.ALIGN_RIGHT);
        Board.rule(c, 1284, captionLeft - 18, 198, 1f, Board.BRASS, 0f, 0.6f);
        Paint label = Board.serif(700, 124, Board.INK);
        // Shrinks the label from 124 down to no less than 70 so it fits 540 px.
        Board.fitSize(model.heroLabel, label, 124, 70, 540);
        Board.draw(c, model.heroLabel, 1824, Board.baseline(label, 240, 1.02f), label, Board.ALIGN_RIGHT);

        Paint hero = Board.digits(200, 212, Board.INK);
        // Letter spacing is in ems, so -5/212 tightens by 5 px at the 212 px size.
        hero.setLetterSpacing(-5f / 212);
        float heroY = Board.baseline(hero, 368.47998f, 0.95f);
        Board.glow(c, model.heroTime, 1824, heroY, hero, Board.ALIGN_RIGHT, Board.rgba(240, 180, 90, 0.22f), 30, 10);
        Board.gold(c, model.heroTime, 1824, heroY, hero, Board.ALIGN_RIGHT);
        sheen(model.heroTime, 1824, heroY, hero, Board.ALIGN_RIGHT);

        // keystone candle halo; the flame and the countdown are drawn live at these positions
        c.drawCircle(1812, 619.38f, 17.5f, Board.fill(Board.rgba(255, 181, 74, 0.18f)));
        // The flame's base sits 12 px below the halo's centre at 619.38.
        heroFlameX = 1812; heroFlameBase = 631.38f;
        // The countdown ends 28 px to the left of the flame, its right edge at 1784.
        heroInRight = 1812 - 28; heroInBaseline = BoardView.centre(inPaint, 617.88f);

        int n = model.prayers.size();
        // With no prayers the row and its caption are skipped, but the hero positions above are
        // already recorded for drawLive.
        if (n == 0) return;
        // column grid: never narrower than a 3-column rhythm
        Paint name = Board.serif(500, 32, Board.MUTED), active = Board.serif(700, 32, Board.CANDLE_SOFT);
        Paint time = Board.digits(300, 54, Board.INK), activeTime = Board.digits(400, 54, Board.CANDLE);
        Paint captionPaint = Board.sans(300, 24, Board.FAINT);
        float nameY = 890.6f - name.getFontMetrics().descent;
        float ruleY = nameY + name.getFontMetrics().ascent - 22;
        c.drawRect(1284, ruleY - 1, 1824, ruleY, Board.fill(Board.rgba(201, 154, 72, 0.32f)));
        Board.draw(c, "תפילות היום", 1824, ruleY - 1 - 18 - captionPaint.getFontMetrics().descent, captionPaint, Board.ALIGN_RIGHT);
        int firstLive = -1;
        // firstLive is the first prayer strictly after now, or -1 when all have passed; the list
        // is read as if in time order.
        for (int i = 0; i < n; i++) if (DayTimes.minutes(model.prayers.get(i)[1]) > now) { firstLive = i; break; }
        // Columns run leftwards from 1824 across 540 px: 2 prayers still get 180 px each, 4 get
        // 135, 6 get 90.
        float grid = 540f / Math.max(3, n);
        for (int i = 0; i < n; i++) {
            float right = 1824 - i * grid;
            float rightAdj = i == 0 ? right : right - 27; // keep clear of the column divider
            if (i > 0) { // divider between columns
                c.drawRect(right - 1, ruleY + 22, right, 952, Board.fill(Board.rgba(201, 154, 72, 0.25f)));
            }
            // With firstLive = 2, rows 0 and 1 are dimmed, row 2 glows and later rows draw
            // plainly; with firstLive = -1 every row is dimmed.
            boolean passed = i != firstLive && (firstLive < 0 || i < firstLive);
            // An alpha of 128 draws the whole column at about half opacity.
            int save = passed ? c.saveLayerAlpha(null, 128) : -1;
            String[] p = model.prayers.get(i);
            Paint useName = i == firstLive ? active : name;
            Board.fitSize(p[0], useName, 32, 22, grid - 30); // shrink long names to the column, then restore the size
            Board.draw(c, p[0], rightAdj, nameY, useName, Board.ALIGN_RIGHT);
            // fitSize changes the shared Paint, so the size is reset before the next column reuses
            // it.
            useName.setTextSize(32);
            float ty = Board.baseline(time, 892.6f, 1.1f);
            if (i == firstLive) {
                Board.glow(c, p[1], rightAdj, ty, activeTime, Board.ALIGN_RIGHT, Board.rgba(255, 170, 70, 0.4f), 26, 0);
                Board.draw(c, p[1], rightAdj, ty, activeTime, Board.ALIGN_RIGHT);
            } else Board.draw(c, p[1], rightAdj, ty, time, Board.ALIGN_RIGHT);
            if (save >= 0) c.restoreToCount(save);
        }
    }

    /** The day's zmanim ledger, with the next one highlighted and the passed ones dimmed. */
    private void drawLedger(Canvas c, int now) {
        Paint head = Board.serif(700, 46, Board.GOLD);
        Paint cityPaint = Board.sans(300, 24, Board.FAINT);
        float headY = Board.baseline(head, 176, 1.1f);
        Board.draw(c, "זמני היום", 1204, headY, head, Board.ALIGN_RIGHT);
        Board.draw(c, CityZmanim.cityName(), 724, headY, cityPaint, Board.ALIGN_LEFT);
        c.drawRect(724, 240.6f, 1204, 241.6f, Board.fill(Board.rgba(201, 154, 72, 0.4f)));

        int n = model.zmanim.size(), next = -1;
        if (n == 0) return;
        // Uses >= now, so a zman at the current minute stays highlighted through that minute,
        // unlike prayers, which need > now.
        for (int i = 0; i < n; i++) if (DayTimes.minutes(model.zmanim.get(i)[1]) >= now) { next = i; break; }
        Paint label = Board.sans(400, 30, Board.INK_SOFT), activeLabel = Board.sans(500, 30, Board.CANDLE_SOFT);
        Paint digits = Board.digits(300, 40, Board.INK), activeDigits = Board.digits(400, 40, Board.CANDLE);
        // Rows share 696.4 px evenly: with 10 rows each is 69.64 px and the first centre is 255.6
        // + 34.82 = 290.42.
        float rowH = 696.4f / n;
        for (int i = 0; i < n; i++) {
            String[] z = model.zmanim.get(i);
            float rowCentre = 255.6f + i * rowH + rowH / 2;
            float mid = BoardView.centre(digits, rowCentre);
            boolean passed = next < 0 || i < next;
            if (i == next) {
                // The highlight is the row inset by 2 px, filled with a soft elliptical glow.
                RectF row = new RectF(706, rowCentre - rowH / 2 + 2, 1222, rowCentre + rowH / 2 - 2);
                c.drawRect(row, Board.fill(Board.ellipse(row.centerX(), row.centerY(), row.width() * 0.70f * 0.72f,
                        row.height() * 1.3f * 0.72f,
                        new int[]{Board.rgba(255, 170, 70, 0.2f), Board.rgba(255, 170, 70, 0f)}, null)));
                Board.glow(c, z[1], 724, mid, activeDigits, Board.ALIGN_LEFT, Board.rgba(255, 170, 70, 0.45f), 22, 0);
                Board.ledger(c, 1204, 724, mid, z[0], activeLabel, z[1], activeDigits, Board.rgba(255, 197, 110, 0.5f), 14);
            } else {
                // Passed rows draw through a half-opacity layer; upcoming rows after the next one
                // draw at full strength.
                int save = passed ? c.saveLayerAlpha(null, 128) : -1;
                Board.ledger(c, 1204, 724, mid, z[0], label, z[1], digits, Board.rgba(201, 182, 147, 0.32f), 14);
                if (save >= 0) c.restoreToCount(save);
            }
        }
    }

    /** Interpolates the sky, sea, ridge and cloud colours for this minute between the day's palettes. */
    private void computeSky(int now) {
        int alot = DayTimes.minutes(model.alot), rise = DayTimes.minutes(model.sunrise);
        int set = DayTimes.minutes(model.sunset), tzeit = DayTimes.minutes(model.tzeit);
        // A missing sunrise or sunset replaces both with 06:00 and 17:00.
        if (rise < 0 || set < 0) { rise = 6 * 60; set = 17 * 60; }
        // Without alot or tzeit, dawn starts 75 minutes before sunrise and night 40 minutes after
        // sunset.
        if (alot < 0) alot = rise - 75; if (tzeit < 0) tzeit = set + 40;
        // With rise 360, set 1020, alot 285 and tzeit 1060 the keyframes are 245, 285, 360, 440,
        // 910, 990, 1032 and 1070.
        int[] at = {alot - 40, alot, rise, rise + 80, set - 110, set - 30, set + 12, tzeit + 10};
        int[][] pal = {NIGHT, PREDAWN, DAWN, DAY, DAY, GOLDEN, DUSK, NIGHT};
        int[] mixed = NIGHT;
        // Outside the first and last keyframes the palette is NIGHT unmixed. At now 400 with the
        // keyframes above, the loop stops at i = 2, so f = (400 - 360) / 80 = 0.5, halfway from
        // DAWN to DAY.
        if (now > at[0] && now < at[7]) {
            int i = 0;
            while (i < 6 && now > at[i + 1]) i++;
            // max(1, …) avoids dividing by zero when two keyframes coincide, and the clamp keeps f
            // in 0..1 when odd times make the keyframes non-increasing.
            float f = (float) (now - at[i]) / Math.max(1, at[i + 1] - at[i]);
            mixed = mixPal(pal[i], pal[i + 1], Math.max(0, Math.min(1, f)));
        }
        System.arraycopy(mixed, 0, sky, 0, 6);
        System.arraycopy(mixed, 6, sea, 0, 3);
        ridgeBack = mixed[9]; ridgeTop = mixed[10]; ridgeBottom = mixed[11];
        cloud = mixed[12]; starsAlpha = mixed[13] / 100f; backAlpha = 0.5f;
        // Both ends are inclusive, so the sun counts as up at the sunrise and sunset minutes.
        sunUp = now >= rise && now <= set;
    }

    /**
     * Every entry but the last is a colour mixed per channel; the last is the star-alpha
     * percentage, mixed as a plain number.
     */
    private static int[] mixPal(int[] a, int[] b, float f) {
        int[] out = new int[a.length];
        for (int i = 0; i < a.length - 1; i++) out[i] = mix(a[i], b[i], f);
        out[a.length - 1] = Math.round(a[a.length - 1] + (b[a.length - 1] - a[a.length - 1]) * f); // star alpha
        return out;
    }

    /**
     * Mixes each ARGB channel linearly; >>> keeps the alpha unsigned. mix(0xFF000000, 0xFF0000FF,
     * 0.5f) rounds blue 127.5 to 128, giving 0xFF000080.
     */
    static int mix(int a, int b, float f) {
        int aa = a >>> 24, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return (Math.round(aa + (ba - aa) * f) << 24) | (Math.round(ar + (br - ar) * f) << 16)
                | (Math.round(ag + (bg - ag) * f) << 8) | Math.round(ab + (bb - ab) * f);
    }

    /** The arched window with its static sky, the sky and sea clips for the live layer, and the sill times. */
    private void drawWindow(Canvas c, int now) {
        // archWindow paints the frame with drawSky inside it and returns the sill's bottom y,
        // which places the sill rows below.
        float sillBottom = Board.archWindow(c, FX, FY, FW, FH,
                new int[]{0xFF43382D, 0xFF2F2720, 0xFF241E18}, 0xFF54473A,
                0xFF3A3027, 0xFF54473A, 0xFF3A3128, 0xFF2A231C, 0xFFF0AA64, 0.12f, this::drawSky);

        // Clips for the live sun layer: the sky above the horizon and the sea below it, both minus the back ridge.
        Path skyPath = new Path();
        // Built in window-local coordinates so the ridge path applies unchanged, then offset into
        // board coordinates.
        skyPath.addRect(0, 0, OW, OH - 120, Path.Direction.CW);
        skyPath.op(Board.svg(RIDGE_BACK), Path.Op.DIFFERENCE);
        skyPath.offset(OX, OY);
        Path arch = Board.archPath(OX, OY, OW, OH, 2);
        Path skyClip = new Path();
        // Intersecting with the arch keeps the live sun, glow and stars inside the window frame.
        skyClip.op(arch, skyPath, Path.Op.INTERSECT);
        this.skyClip = skyClip;

        Path seaPath = new Path();
        seaPath.addRect(0, OH - 120, OW, OH, Path.Direction.CW);
        seaPath.op(Board.svg(RIDGE_BACK), Path.Op.DIFFERENCE);
        seaPath.offset(OX, OY);
        Path seaClip = new Path();
        seaClip.op(arch, seaPath, Path.Op.INTERSECT);
        this.seaClip = seaClip;

        // the sill: sunrise, midday and sunset times
        Paint lab = Board.sans(300, 24, Board.MUTED_2);
        int H = 38, gap = 2;
        Paint dg = Board.digits(300, H, Board.INK), dgActive = Board.digits(400, H, Board.CANDLE);
        float labelY = Board.baseline(lab, sillBottom + 26, 1.4f);
        // The digits' top sits gap px below the label's descent.
        float valY = lab.getFontMetrics().descent + labelY + gap - dg.getFontMetrics().ascent;
        sillLabelBaseline = labelY;
        String[][] wc = {{"הנץ", model.sunrise}, {"חצות", model.chatzot}, {"שקיעה", model.sunset}};
        for (int i = 0; i < 3; i++) {
            // Columns are 500/3 px wide from x 620 leftwards: centres 536.67, 370 and 203.33;
            // drawLive's 610 - 1220/3 is the same 203.33 for the sunset label.
            float centre = 620 - 500f / 3 * i - 500f / 6;
            // the sunset label is drawn live, with its countdown
            if (i < 2) Board.draw(c, wc[i][0], centre, labelY, lab, Board.ALIGN_CENTER);
            // The sunset time always uses the active candle paint.
            Board.draw(c, wc[i][1], centre, valY, i == 2 ? dgActive : dg, Board.ALIGN_CENTER);
        }
    }

    /** The static window content: sky gradient, stars, clouds, sea and the two ridges. */
    private void drawSky(Canvas c, float w, float h) {
        // sky: the palette's gradient, then stars, then clouds
        c.drawRect(0, 0, w, h, Board.fill(Board.vertical(0, h, sky, SKY_POS)));
        if (starsAlpha > 0.02f) {
            Paint p = Board.fill(0xFFFFFFFF);
            for (int i = 0; i < SKY_STARS.length; i++) {
                // (i * 37) % 10 gives each star a fixed brightness factor from 0.35 to 0.80; star
                // 1 gives 7, so 0.70 of starsAlpha.
                p.setAlpha(Math.round(starsAlpha * 255 * ((i * 37) % 10 * 0.5f / 10 + 0.35f)));
                c.drawCircle(SKY_STARS[i][0], SKY_STARS[i][1], SKY_STARS[i][2], p);
            }
        }
        // Clouds fade in as stars fade out: none at NIGHT's alpha 100, full at DAY's 0.
        int cloudAlpha = (int) (255 * (1f - starsAlpha));
        Paint puff = Board.fill(cloud);
        puff.setAlpha((int) (0.32f * cloudAlpha));
        c.drawOval(new RectF(54, 295, 246, 305), puff);
        puff.setAlpha((int) (0.26f * cloudAlpha));
        c.drawOval(new RectF(34, 258.5f, 158, 265.5f), puff);
        puff.setAlpha((int) (cloudAlpha * 0.18f));
        c.drawOval(new RectF(220, 222.5f, 380, 229.5f), puff);

        // sea below the horizon
        float horizon = 440;
        // The sea gradient starts at the 440 horizon shared with the clip paths and the sun's arc.
        c.drawRect(0, horizon, w, h, Board.fill(Board.vertical(horizon, h, sea, new float[]{0f, 0.25f, 1f})));
        // ridges, back then front
        Paint back = Board.fill(ridgeBack);
        // backAlpha is fixed at 0.5 by computeSky, so the back ridge is always half transparent.
        back.setAlpha(Math.round(backAlpha * 255));
        c.drawPath(Board.svg(RIDGE_BACK), back);
        c.drawPath(Board.svg(RIDGE_FRONT), Board.fill(Board.vertical(393, 560, new int[]{
                ridgeTop, ridgeBottom}, null)));
    }

    /** A small ringed disc marking a point on the sun's arc. */
    private static void marker(Canvas c, float x, float y, int fill, int ring) {
        // Fill and ring share one radius, so the ring strokes the fill's edge.
        c.drawCircle(x, y, 6, Board.fill(fill));
        c.drawCircle(x, y, 6, Board.stroke(ring, 2.5f));
    }

    private void drawSun(Canvas canvas, float time) {
        long ms = HanukkahCalendar.now();
        // Adds the fraction of the current minute so the sun moves smoothly between whole minutes.
        float now = DayTimes.nowMinutes() + (ms % 60000) / 60000f;
        int rise = DayTimes.minutes(model.sunrise), set = DayTimes.minutes(model.sunset);
        int alot = DayTimes.minutes(model.alot), tzeit = DayTimes.minutes(model.tzeit);
        if (rise < 0 || set < 0) { rise = 6 * 60; set = 17 * 60; }
        // The same defaults as computeSky, so the sun's path agrees with the sky colours.
        if (alot < 0) alot = rise - 75; if (tzeit < 0) tzeit = set + 40;
        // 0 at sunrise and 1 at sunset; negative before dawn, above 1 after dusk.
        float daylight = (now - rise) / Math.max(1, set - rise);
        // eases the sun into place over the first seconds the board is shown
        float easeIn = (float) (0.5 - Math.cos(Math.max(0, Math.min(1, (shownSeconds() - 0.5f) / 3.4f)) * Math.PI) * 0.5);
        float arc; boolean shown;
        if (daylight >= 0 && daylight <= 1) {
            arc = daylight * easeIn;
            shown = true;
        } else if (daylight > 1 && now < tzeit + 10) {
            // after sunset the sun keeps sinking just below the horizon until tzeit
            arc = (1 + 0.1f * Math.min(1, (now - set) / Math.max(1, tzeit - set))) * easeIn;
            shown = true;
        } else {
            // After tzeit + 10 the arc is full but hidden; before sunrise it is 0 and hidden.
            arc = daylight > 1 ? easeIn : 0;
            shown = false;
        }
        // arc 0.5 gives angle π/2, so x = 230 and y = 110, the zenith marker; arc 1.1 gives x ≈ 49
        // and y ≈ 542, below the horizon.
        double a = (float) Math.PI * arc;
        float x = (float) Math.cos(a) * 190 + 230;
        float y = 440 - (float) Math.sin(a) * 330;
        // depth is 1 on the horizon and falls to 0 once sin a reaches 1/1.6 = 0.625; past π it
        // stays 1 because the angle is capped there.
        float depth = (float) Math.max(0, 1 - Math.sin(Math.min(Math.PI, a)) * 1.6);

        // the travelled part of the arc is solid, the rest dotted
        float sweptAngle = Math.min(1, arc) * 180f;
        canvas.save(); canvas.translate(OX, OY);
        // Android angles grow clockwise, so negative sweeps trace the upper half from the right
        // end (0°).
        if (sweptAngle < 180) canvas.drawArc(ARC, -sweptAngle, -(180 - sweptAngle), false, todoPaint);
        // The solid part is skipped until it spans over half a degree.
        if (sweptAngle > 0.5f) canvas.drawArc(ARC, 0, -sweptAngle, false, donePaint);
        // Markers at the right end, the zenith and the left end of the arc take colours from the
        // current palette.
        marker(canvas, 420, 440, ridgeBottom, 0xFFF0CF83);
        marker(canvas, 230, 110, sky[0], 0xFFF0CF83);
        marker(canvas, 40, 440, sea[2], Board.CANDLE);
        canvas.restore();

        // The clip is set before the translate because skyClip is already in board coordinates.
        canvas.save(); canvas.clipPath(skyClip); canvas.translate(OX, OY);
        if (starsAlpha > 0.02f) { // twinkle: only the bright part of each star's cycle is drawn
            for (int i = 0; i < SKY_STARS.length; i++) {
                // Each star has its own rate, 0.45 to 0.85 radians per second, and phase; only the
                // part above 0.6 draws, and the radius swells up to 1.5×.
                float t = (float) Math.sin((i % 5 * 0.1f + 0.45f) * time + i * 2.2f);
                if (t <= 0.6f) continue;
                float u = (t - 0.6f) / 0.4f;
                starPaint.setAlpha(Math.round(Math.min(1, starsAlpha * 0.9f * u * u) * 255));
                canvas.drawCircle(SKY_STARS[i][0], SKY_STARS[i][1], SKY_STARS[i][2] * (u * 0.5f + 1), starPaint);
            }
        }
        // A 7-second breath that swings the glow between 0.78 and 1.0.
        float pulse = (0.5f - (float) Math.cos(time * 2 * Math.PI / 7) * 0.5f) * 0.22f + 0.78f;
        if (shown) {
            // below the horizon the glow fades out
            float life = arc <= 1 ? 1 : Math.max(0, 1 - (arc - 1f) / 0.1f);
            // min(1, 3·easeIn) brings the glow to full a third of the way through the ease.
            glowPaint.setAlpha(Math.round(pulse * 255 * Math.min(1, 3f * easeIn) * life));
            canvas.save(); canvas.translate(x, y);
            canvas.drawCircle(0, 0, 190, glowPaint); canvas.restore();
            // The sun warms from pale to amber as depth rises toward the horizon.
            sunPaint.setColor(mix(0xFFFFF3D2, 0xFFFFC98A, Math.min(1, depth)));
            canvas.drawCircle(x, y, 17, sunPaint);
        } else if (daylight < 0) {
            // before sunrise a faint glow grows on the horizon from 40 minutes before alot
            alot -= 40;
            float rise40 = alot;
            if (now > rise40) {
                float dawn = Math.min(1, (now - rise40) / Math.max(1, rise - alot));
                glowPaint.setAlpha(Math.round(pulse * 255 * 0.55f * dawn * Math.min(1, 3f * easeIn)));
                canvas.save(); canvas.translate(420, 440); canvas.scale(0.9f, 0.6f);
                canvas.drawCircle(0, 0, 190, glowPaint); canvas.restore();
            }
        }
        canvas.restore();

        // the sun's glints on the sea while it is low
        if (shown && arc <= 1.02f && depth > 0.05f) {
            canvas.save(); canvas.clipPath(seaClip); canvas.translate(OX, OY);
            glintPaint.setAlpha(Math.round(Math.min(1, depth * 1.5f) * 114.75f));
            for (float[] gl : GLINTS) canvas.drawLine(x + gl[0], gl[2], x + gl[1], gl[2], glintPaint);
            canvas.restore();
        }
    }

    @Override protected void drawLive(Canvas canvas, float time) {
        // Skipped until drawHero has recorded the candle's position.
        if (heroFlameX > 0) { // the keystone candle's flame
            Flame.draw(canvas, heroFlameX, heroFlameBase, 28f, Flame.lean(time, 3), Flame.flicker(time, 3), 1);
        }
        drawSun(canvas, time);
        int now = DayTimes.nowMinutes();
        int next = DayTimes.minutes(model.heroTime);
        if (next >= 0) {
            // The countdown is recomputed every live frame from the whole minutes left, unless the
            // next prayer is tomorrow.
            String t = model.heroTomorrow ? "מחר בבוקר" : Board.inTime(next - now);
            Board.draw(canvas, t, heroInRight, heroInBaseline, inPaint, Board.ALIGN_RIGHT);
        }
        int shkiah = DayTimes.minutes(model.sunset);
        // Within three hours of sunset the label shows the time left, with the word for minutes
        // shortened to fit the column; otherwise it shows the plain word.
        if (shkiah > now && shkiah - now <= 180) { // within three hours of sunset the sill label counts down
            String up = Board.inTime(shkiah - now).replace("דקות", "דק׳");
            Board.draw(canvas, "שקיעה " + up, 610 - 1220f / 3, sillLabelBaseline, sunLabel, Board.ALIGN_CENTER);
        } else {
            Board.draw(canvas, "שקיעה", 610 - 1220f / 3, sillLabelBaseline, sunLabelPlain, Board.ALIGN_CENTER);
        }
    }
}
