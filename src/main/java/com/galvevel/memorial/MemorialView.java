/*
 * Draws one page of a memorial board onto a Canvas in two passes inherited from BoardView:
 * drawContent paints the header, blessing footer and either the empty-state niche or the hero,
 * plates and pager, while drawLive paints the animated flames each frame. setModel swaps in a
 * snapshot and calls invalidateStatic only when the snapshot's key string changes. drawPlates, and
 * drawContent on an empty board, publish plate candle positions in the candles array, which
 * drawLive reads to place the plate flames. The niche flame uses fixed board offsets shared by
 * drawNiche and drawLive, so the wick and flame line up.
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

/** Custom-drawn memorial board screen. */
final class MemorialView extends BoardView {
    /**
     * One small plate row, holding the name and the day text drawn on it; both fields are final.
     */
    static final class Plate {
        final String name, day;

        Plate(String name, String day) {
            this.name = name;
            this.day = day;
        }
    }

    /** Snapshot rendered for current page. */
    static final class Model {
        /**
         * When true, drawContent shows the niche and two lines of placeholder text, and skips the
         * hero, plates and pager.
         */
        boolean empty;
        String subtitle = "";
        String heroLabel = "";
        String heroName = "";
        String heroDate = "";
        final List<Plate> plates = new ArrayList<>();
        int slots = 5; // minimum plate rows laid out per page
        int page;       // 0-based
        int pages = 1;

        /**
         * Joins every rendered field with '|' so setModel can detect a change by string
         * comparison; the default model gives "|false||||5|0/1".
         */
        String key() {
            StringBuilder s = new StringBuilder(subtitle).append('|').append(empty)
                    .append('|').append(heroLabel).append('|').append(heroName)
                    .append('|').append(heroDate).append('|').append(slots)
                    .append('|').append(page).append('/').append(pages);
            for (Plate p : plates) s.append('|').append(p.name).append(p.day);
            return s.toString();
        }
    }

    /**
     * Replaced wholesale by setModel and read directly by every draw method.
     */
    private Model model = new Model();
    /**
     * Starts empty while key() always contains '|', so the first setModel call always invalidates.
     */
    private String key = "";

    // Niche candle origin and scale in board coordinates.
    private static final float FLAME_TX = 1434f, FLAME_TY = 415f, FLAME_SCALE = 1.1666666f;


    // Cached flame Paints (drawLive)
    private final Paint flicker = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Shaders for these are set once in the constructor in candle-local units; drawMemorialFlame
     * changes only their alpha per frame.
     */
    private final Paint waxPool = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint waxBody = new Paint(Paint.DITHER_FLAG);
    private final Paint blueBase = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Scratch output for flameMotion: index 0 is scale and index 1 is sway. It is filled twice per
     * frame.
     */
    private final float[] motion = new float[2];
    // memorial-candle x/y/scale per small plate for flame (recreated with static)
    private volatile float[] candles = new float[0];

    MemorialView(Context c) {
        super(c);
        // Gradient centres (60,82), (60,112) and (60,104.5) match the shapes drawMemorialFlame
        // draws after its translate and scale.
        flicker.setShader(new RadialGradient(60, 82, 110, new int[]{Board.rgba(255, 241, 207, .90f), Board.rgba(255, 197, 110, .50f), Board.rgba(255, 159, 69, .12f), Board.rgba(255, 159, 69, 0)}, new float[]{0f, .22f, .6f, 1f}, Shader.TileMode.CLAMP));
        waxPool.setShader(new RadialGradient(60, 112, 30, new int[]{Board.rgba(255, 196, 110, .95f), Board.rgba(255, 178, 92, .50f), Board.rgba(255, 170, 90, 0)}, new float[]{0f, .45f, 1f}, Shader.TileMode.CLAMP));
        waxBody.setShader(Board.vertical(112, 152, new int[]{Board.rgba(255, 176, 96, .42f), Board.rgba(255, 176, 100, .14f), Board.rgba(255, 176, 100, 0)}, new float[]{0f, .45f, 1f}));
        blueBase.setShader(new RadialGradient(60, 104.5f, 7, new int[]{Board.rgba(120, 150, 255, .55f), Board.rgba(120, 150, 255, .18f), Board.rgba(120, 150, 255, 0)}, new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));

    }

    /**
     * Holds the caller's object itself, so changing it later without calling setModel again does
     * not trigger invalidation.
     */
    void setModel(Model m) {
        model = m;
        String k = m.key();
        if (!k.equals(key)) {
            key = k;
            invalidateStatic();
        }
    }

    @Override
    protected Board.Wall wall() {
        // A new Wall is built on each call; the vignette is set after the builder chain.
        Board.Wall wall = new Board.Wall().glow(.8f, .58f, 760, 700, 0xff2E2218, 0xff1B1511, 0xff0F0C0A, .55f).spill(1500, 560, 520, 440, 0x00FFB060, .20f);
        wall.vignette = .62f;
        return wall;
    }

    /** True while the niche candle burns: on the empty board or when a hero is shown. */
    private boolean candle() {
        return model.empty || !model.heroName.isEmpty();
    }


    /** Horizontal shift of the niche group when the board is empty. */
    private float nicheDx() {
        // 220 - 764 = -544, so on the empty board the niche moves 544 units left; drawLive adds
        // the same shift so the flame stays on the wick.
        return model.empty ? 220 - 764 : 0f;
    }

    @Override
    protected void drawContent(Canvas c) {
        float headerBottom = drawHeader(c);
        Paint blessingPaint = Board.serif(400, 34f, Board.MUTED);
        // The blessing line's bottom sits at y 962, and the body ends 34 units above its top.
        float footerTop = 962f - Board.lh(blessingPaint);
        Board.draw(c, "תְּהֵא נִשְׁמָתָם צְרוּרָה בִּצְרוֹר הַחַיִּים", 960, Board.top(blessingPaint, footerTop), blessingPaint, Board.ALIGN_CENTER);
        float bodyTop = headerBottom + 34f;
        float bodyBottom = footerTop - 34f;
        if (model.empty) {
            // No plates: their flames go out with them.
            candles = new float[0];
            // save/restore keeps the niche shift from affecting the centred text drawn below.
            c.save();
            c.translate(nicheDx(), 0);
            drawNiche(c);
            c.restore();
            Paint t = Board.serif(500, 40f, Board.INK_SOFT);
            Board.draw(c, "עדיין לא נוספו שמות ללוח", 960, Board.top(t, 693), t, Board.ALIGN_CENTER);
            Paint s = Board.sans(300, 26f, Board.FAINT);
            Board.draw(c, "מוסיפים שמות באתר הניהול, בעמוד ניהול שמות האזכרות", 960, Board.top(s, 693 + Board.lh(t) + 6), s, Board.ALIGN_CENTER);
            return;
        }
        drawHero(c, bodyTop);
        drawPlates(c, bodyTop, bodyBottom);
        // The pager row is centred on the vertical middle of the blessing line.
        drawPages(c, footerTop + Board.lh(blessingPaint) / 2f);
    }

    /** Pager row at the foot: dots + "עמוד N מתוך M". */
    private void drawPages(Canvas c, float yc) {
        // A single page shows no pager.
        if (model.pages <= 1) return;
        Paint t = Board.sans(300, 26f, Board.MUTED);
        String label = "עמוד " + (model.page + 1) + " מתוך " + model.pages;
        float x = 96; // same left inset as the plates
        for (int i = model.pages - 1; i >= 0; i--) { // right-most dot = page 1
            if (i == model.page) Board.goldDiamond(c, x + 7.5f, yc, 11, 0);
            else Board.outlineDiamond(c, x + 7.5f, yc, 8, Board.OUTLINE, 1.5f);
            x += 23;
        }
        // With pages=3 and page=0, the dots sit at x 96, 119 and 142, the gold one last; the label
        // then starts at 165 + 6 = 171.
        Board.draw(c, label, x + 6, centre(t, yc), t, Board.ALIGN_LEFT);
    }

    private float drawHeader(Canvas c) {
        Paint title = Board.serif(900, 92f, Board.INK);
        // The header's result, the subtitle's bottom at 277.2 plus its line height, becomes
        // bodyTop after a 34-unit gap in drawContent.
        float mid = Board.baseline(title, 168, 1.10f);
        float half = Board.gold(c, "לעילוי נשמת", 960, mid, title, Board.ALIGN_CENTER);
        sheen("לעילוי נשמת", 960, mid, title, Board.ALIGN_CENTER);
        // The two brass rules mirror each other around x 960 at y 218.6, each 220 units long and
        // set 30 units beyond half of the value gold returns.
        Board.rule(c, 960 + half / 2 + 30, 960 + half / 2 + 250, 218.6f, 1, Board.BRASS, .75f, 0);
        Board.rule(c, 960 - half / 2 - 250, 960 - half / 2 - 30, 218.6f, 1, Board.BRASS, 0, .75f);
        Paint sub = Board.sans(300, 28f, Board.MUTED);
        Board.draw(c, model.subtitle, 960, Board.top(sub, 277.2f), sub, Board.ALIGN_CENTER);
        return 277.2f + Board.lh(sub);
    }

    private void drawHero(Canvas c, float top) {
        // Without a hero there is no niche, and drawPlates widens the plates to x 1824.
        if (model.heroName.isEmpty()) return;
        drawNiche(c);
        // x is 1504 and w is 0, so every hero line centres at 1504, the same centre as the niche
        // arch (1354 + 300/2).
        float x = 1014 + 490, w = 1504 - x;
        Paint lab = Board.sans(400, 30f, Board.CANDLE_SOFT);
        Board.draw(c, model.heroLabel, x + w / 2, Board.top(lab, 689), lab, Board.ALIGN_CENTER);
        float nameTop = Board.lh(lab) + 4 + 689;
        Paint name = Board.serif(900, 70f, Board.INK);
        // Shrinks the name from 70 toward a 40 floor so it fits a width of 660.
        Board.fitSize(model.heroName, name, 70f, 40f, 660);
        float nameBase = Board.baseline(name, nameTop, 1.15f);
        Board.gold(c, model.heroName, x + w / 2, nameBase, name, Board.ALIGN_CENTER);
        Paint date = Board.serif(500, 36f, Board.MUTED);
        // The date is set at a fixed 84.5 below the name's top, whatever size fitSize chose.
        Board.draw(c, model.heroDate, x + w / 2, Board.top(date, nameTop + 84.5f), date, Board.ALIGN_CENTER);
    }

    /** Ceremonial cut-stone arch + old-gold candle, pure Canvas. */
    private void drawNiche(Canvas c) {
        // 300×290 arch at (1354, 363), framed by a wider border and glow.
        float w = 300, h = 290, y = 363;
        // The body spans x 1354..1654; the border and glow reach 16 and 17 units past it on every
        // side. bgIn repeats the border geometry and serves only as the shadow's shape.
        Path body = Board.archPath(1354, y, w, h, 4);
        Path border = Board.archPath(1338, y - 16, w + 32, h + 32, 20);
        Path outerGlow = Board.archPath(1337, y - 17, w + 34, h + 34, 21);
        Path bgIn = Board.archPath(1338, y - 16, w + 32, h + 32, 20);

        // ambient drop shadow
        Board.shadow(c, bgIn, 0, 34, 60, Board.rgba(0, 0, 0, .50f));
        // pale warm glow around the border
        c.drawPath(outerGlow, Board.fill(Board.rgba(255, 236, 200, .10f)));
        // border
        c.drawPath(border, Board.fill(0xFF3A3027));
        // warm spotlit stone interior
        c.drawPath(body, Board.fill(Board.ellipse(1504, 554.4f, 210, 174, new int[]{0xFF5A3A1E, 0xFF2A1D13, 0xFF130E0A}, new float[]{0f, .52f, 1f})));
        // inner shadow + clipped rim stroke
        Board.innerShadow(c, body, 0, 26, 40, Board.rgba(0, 0, 0, .70f));
        // Clipping to the body keeps only the inner half of the 4-unit rim stroke.
        c.save();
        c.clipPath(body);
        c.drawPath(body, Board.stroke(Board.rgba(0, 0, 0, .5f), 4));
        c.restore();
        // This translate and scale match drawLive, so the drawn wick at (60,103..112) sits under
        // the live flame.
        c.save();
        c.translate(FLAME_TX, FLAME_TY);
        c.scale(FLAME_SCALE, FLAME_SCALE);
        // A copy, so the static halo's alpha never changes the flicker Paint that drawLive reuses.
        Paint halo = new Paint(flicker);
        halo.setAlpha(Math.round(255 * .84f));
        c.drawCircle(60, 82, 110, halo);
        Path pool = Board.svg("M30 112 H90 V184 Q90 194 80 194 H40 Q30 194 30 184 Z");
        c.drawPath(pool, Board.fill(Board.horizontal(30, 90, new int[]{0xFFD9C9AC, 0xFFFFF6E4, 0xFFCDBB9C}, new float[]{0f, .45f, 1f})));
        c.drawOval(new RectF(30, 107, 90, 117), Board.fill(0xFFFFF4DC));
        Path candle = Board.svg("M28 58 H92 V184 Q92 196 80 196 H40 Q28 196 28 184 Z");
        c.drawPath(candle, Board.fill(Board.alpha(0xFFFFF0D7, .08f)));
        c.drawPath(candle, Board.stroke(Board.alpha(0xFFFFF0D7, .38f), 1.5f));
        c.drawOval(new RectF(28, 54, 92, 62), Board.stroke(Board.alpha(0xFFFFF0D7, .45f), 1.5f));
        c.drawRoundRect(new RectF(36, 66, 42, 184), 3, 3, Board.fill(Board.alpha(0xFFFFFFFF, .16f)));
        c.drawLine(60, 112, 60, 103, Board.stroke(0xFF2A1F12, 2));
        c.restore();
    }

    /**
     * Lays out rows as if there were cap = max(plates, slots) rows, so spare slots leave empty
     * space at the bottom; the row scale is h / 88.
     */
    private void drawPlates(Canvas c, float top, float bottom) {
        int pc = model.plates.size();
        if (pc == 0) {
            candles = new float[0];
            return;
        }
        // 1728 units wide without a hero, and 1008 with one, so the plates end at 1104, left of
        // the niche border at 1338.
        float iw = (model.heroName.isEmpty() ? 1824 : 1104) - 96;
        int cap = Math.max(pc, model.slots);
        // Up to 5 rows keep h = 88. With cap 8 and a 600-unit body, h = (600 - 98) / 8 = 62.75 and
        // gap = (600 - 502) / 7 = 14.
        float h = cap <= 5 ? 88 : Math.min(88, (bottom - top - (cap - 1) * 14f) / cap);
        float gap = cap > 1 ? (bottom - top - cap * h) / (cap - 1) : 0;
        float[] out = new float[pc * 3];
        for (int i = 0; i < pc; i++)
            plate(c, new RectF(96, top + i * (h + gap), 96 + iw, top + i * (h + gap) + h),
                    model.plates.get(i), h / 88f, out, i * 3);
        candles = out; // published for drawLive flame, per small plate
    }

    private static void plate(Canvas c, RectF r, Plate p, float s, float[] out, int o) {
        float R = 5;
        Paint metal = Board.fill(Board.linear(r.left, r.top, r.width(), r.height(), 172f, new int[]{0xFFE4C47F, 0xFFBB9049, 0xFFD3AB61, 0xFF8A6730}, new float[]{0f, .38f, .6f, 1f}));
        Board.shadow(c, r, R, 0, 14, 26, 0, Board.rgba(0, 0, 0, .5f));
        c.drawRoundRect(r, R, R, metal);
        Paint brushed = new Paint(Paint.ANTI_ALIAS_FLAG);
        brushed.setShader(Board.brushed());
        c.drawRoundRect(r, R, R, brushed);
        c.drawRoundRect(new RectF(r.left + 3, r.top + 3, r.right - 3, r.bottom - 3), R - 2, R - 2, Board.stroke(Board.rgba(110, 75, 28, .26f), 4));
        c.drawRoundRect(new RectF(r.left + .5f, r.top + .5f, r.right - .5f, r.bottom - .5f), R, R, Board.stroke(Board.rgba(255, 240, 200, .55f), 1));
        screw(c, r.right - 14 - 5.5f, r.centerY());
        screw(c, r.left + 14 + 5.5f, r.centerY());
        // Candle scale is floored at .74 before ×1.25: a row scale of 1 gives 1.25, and a row
        // scale of .5 gives .925.
        float cs = Math.max(.74f, s) * 1.25f;
        float candleRight = r.right - 40; // candle inset from the right edge
        float candlePx = 15f * cs;
        // With cs 1.25 the candle's x is r.right - 40 - 18.75, and it spans from 8 below the row's
        // top to 8 above its bottom.
        float cx = candleRight - candlePx, ty = r.top + 8, baseY = r.bottom - 8;
        MemorialAllView.niche(c, cx, ty, baseY, cs);
        // candle position and scale for the flame overlay in drawLive
        out[o] = cx;
        // The plate flame rests 22.5·cs above the candle base, which is 28.1 at cs 1.25.
        out[o + 1] = baseY - 22.5f * cs;
        out[o + 2] = cs;
        // The name ends 26 units left of the candle; the day sits at the row's left inset of 40.
        float right = candleRight - candlePx - 26;
        float nameCap = Math.max(34, 42 * s);
        float dayPx = Math.max(25, 28 * s);
        Paint day = Board.sans(500, dayPx, 0xFF3E2D12);
        float dayW = Board.width(p.day, day);
        Paint name = Board.serif(700, nameCap, 0xFF2E1F0B);
        // fitSize shrinks the name toward 28; Board.fit then gives the string actually drawn in
        // that same width, which leaves room for the day text plus 30.
        Board.fitSize(p.name, name, nameCap, 28, right - (r.left + 40) - dayW - 30);
        String ns = Board.fit(p.name, name, right - (r.left + 40) - dayW - 30);
        engraved(c, ns, right, centre(name, r.centerY()), name, Board.ALIGN_RIGHT, .55f);
        engraved(c, p.day, r.left + 40, centre(day, r.centerY()), day, Board.ALIGN_LEFT, .50f);
    }

    /** 1px light offset under dark text = pressed-into-brass engraving. */
    static void engraved(Canvas c, String t, float x, float y, Paint p, int align, float lightA) {
        // Copying keeps the caller's Paint color unchanged.
        Paint light = new Paint(p);
        light.setColor(Board.rgba(255, 236, 190, lightA));
        Board.draw(c, t, x, y + 1, light, align);
        Board.draw(c, t, x, y, p, align);
    }

    /** Round screw head: drop shade + domed gradient. cy = plate's vertical center. */
    static void screw(Canvas c, float x, float cy) {
        c.drawCircle(x, cy + 1, 5.5f, Board.fill(Board.rgba(0, 0, 0, .35f)));
        // The gradient centre is offset 4.4 right and 3.85 down from the head's top-left, putting
        // the highlight upper-left.
        c.drawCircle(x, cy, 5.5f, Board.fill(new RadialGradient(x - 5.5f + 4.4f, cy - 5.5f + 3.85f, 8.8f, new int[]{0xFFFFF1C4, 0xFFA27838, 0xFF5A3E16}, new float[]{0f, .6f, 1f}, Shader.TileMode.CLAMP)));
    }

    @Override
    protected void drawLive(Canvas c, float t) {
        // niche candle: burns on the empty board or when a hero is shown
        if (candle()) {
            c.save();
            // Same offsets as drawNiche plus the empty-board shift that drawContent applies.
            c.translate(nicheDx() + FLAME_TX, FLAME_TY);
            c.scale(FLAME_SCALE, FLAME_SCALE);
            drawMemorialFlame(c, t);
            c.restore();
        }
        // memorial candles burn on small plates
        float[] cs = candles;
        float ts = shownSeconds();
        // The i + 2 bound stops before any incomplete triplet.
        for (int i = 0; i + 2 < cs.length; i += 3) {
            int k = i / 3;
            float s = cs[i + 2], cx = cs[i], ty = cs[i + 1];
            Flame.burn(c, cx, ty, 19f * s, 40f * s,
                    .75f, ts - (.9f + k * .12f), t, k + 1);
        }
    }

    private void drawMemorialFlame(Canvas c, float t) {
        // Samples the motion now and .14 s earlier; the earlier pose is drawn as a faint trailing
        // flame at .24 opacity.
        flameMotion(t, motion);
        float scale = motion[0];
        float sway = motion[1];
        flameMotion(t - .14f, motion);
        float prevScale = motion[0];
        float prevSway = motion[1];
        // Scale deviations are doubled and clamped to .75..1.20: a scale of 1.05 gives energy
        // 1.10.
        float energy = Math.max(.75f, Math.min(1.20f, 1f + (scale - 1f) * 2f));
        // Energy 1.10 gives a glow of (.26)(.6) = .156; at .84 or below the glow is skipped.
        float glowEnergy = Math.max(0f, Math.min(.20f, (energy - .84f) * .6f));
        if (glowEnergy > .002f) {
            flicker.setAlpha(Math.round(255 * glowEnergy));
            c.drawCircle(60, 82, 110, flicker);
        }
        waxBody.setAlpha(Math.round(255 * Math.min(1f, .85f * energy)));
        c.drawRect(30, 112, 90, 152, waxBody);
        c.save();
        // Squashes the circle to 18% height around (60,112), forming a flat molten pool.
        c.scale(1f, .18f, 60, 112);
        waxPool.setAlpha(Math.round(255 * Math.min(1f, .90f * energy)));
        c.drawCircle(60, 112, 30, waxPool);
        c.restore();
        Flame.glow(c, 29.5f, 88f, 5f, 28f, .85f * energy);
        Flame.glow(c, 90.5f, 88f, 5f, 28f, .65f * energy);
        Flame.glow(c, 60f, 88.56f, 30f * (.93f + .07f * energy), .42f * energy);
        // The head glow trails by .45·38·sway, so a sway of .05 shifts it .855 units.
        float headLag = .45f * sway * 38f;
        Flame.glow(c, 60f + headLag, 85.9f, 14f, 30f, .32f * energy);
        Flame.draw(c, 60f, 105.28f, 40.28f, prevSway, prevScale, .24f);
        Flame.draw(c, 60f, 105.28f, 38f, sway, scale, 1f);
        blueBase.setAlpha(Math.round(255 * Math.min(1f, .80f * energy)));
        c.drawCircle(60, 104.5f, 7f, blueBase);
    }

    /**
     * Sums layered noise, then adds at most one gust per 8-second epoch. The gust fires when hash
     * > .4, starts between .15 and .75 of the epoch, and lasts 3.5 s. Its sway oscillates with
     * decay, and its dip ramps in over .1 s before fading.
     */
    private static void flameMotion(float t, float[] out) {
        float slow = Flame.noise(t * .55f, 11);
        float flicker = Flame.noise(t * 5.3f, 12) * .6f + Flame.noise(t * 11.7f, 13) * .4f;
        float sway = Flame.noise(t * .70f, 15) * .06f + Flame.noise(t * 3.2f, 16) * .025f;
        float scale = 1f + slow * .06f + flicker * .045f;
        int e = (int) Math.floor(t / 8f);
        float st = e * 8f + (.15f + .6f * Flame.hash01(e, 21)) * 8f;
        if (Flame.hash01(e, 22) > .4f && t > st && t - st < 3.5f) {
            float age = t - st;
            float amp = .6f + .4f * Flame.hash01(e, 23);
            float dir = Flame.hash01(e, 24) > .5f ? 1f : -1f;
            float env = (float) Math.exp(-1.4f * age);
            sway += dir * .20f * amp * env * (float) Math.sin(6.5f * age);
            float dip = amp * .12f * (float) Math.exp(-2.5f * age) * Math.min(1f, age * 10f);
            scale -= dip;
        }
        out[0] = scale;
        out[1] = sway;
    }
}
