/*
 * Draws a full-screen board from three cached bitmaps plus per-frame live drawing: a wall layer
 * that holds the subclass's drawContent output, and top and bottom bar bitmaps built from the
 * current BoardChrome. The bitmaps are rendered at a scale capped by Board.W, either off the main
 * thread through prepare or synchronously in onDraw, and are then stretched to the view.
 * Generation counters let invalidateStatic and setChrome discard renders already in flight.
 * setActive starts a 40 ms redraw loop and, when turned off, frees the bitmaps after a delay. Text
 * registered through sheen during drawContent gets a periodic gleam drawn over it each frame.
 */
package com.galvevel.memorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Base view: a cached wall layer, cached top and bottom bars, and live content drawn each frame. */
abstract class BoardView extends View {
    /**
     * A single thread, so background renders from every board run one at a time in the order they
     * were submitted.
     */
    private static final ExecutorService PREPARE = Executors.newSingleThreadExecutor();
    /**
     * Finished renders are handed back through this handler, so the fields that onDraw reads are
     * only assigned on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final float MAX_NAME_W = 760f;
    /**
     * How long the bitmaps survive after setActive(false) before release frees them.
     */
    private static final long RELEASE_DELAY_MS = 2500L;

    protected BoardChrome chrome = new BoardChrome();
    private String chromeKey = "";

    private Bitmap layer;
    private Bitmap topBar, bottomBar;
    private boolean dirty = true;
    private boolean barsDirty = true;
    private boolean preparing;
    /**
     * Bumped by invalidateStatic and setChrome; prepare captures both so that a render started
     * before a later change is not installed.
     */
    private int staticGen, barsGen;
    /**
     * Ratio of bitmap pixels to view pixels, min(1, Board.W / w); a view twice Board.W wide gives
     * 0.5, so the bitmaps are half the view's size.
     */
    private float layerScale = 1f;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final long startMs = SystemClock.uptimeMillis();
    /**
     * startMs drives the flame clock, while shownMs resets on each activation and drives the sheen
     * timing.
     */
    private long shownMs = SystemClock.uptimeMillis();
    // Redraw interval while the board is active.
    private static final long FRAME_MS = 40;
    private boolean active;
    /**
     * Drops all three bitmaps and marks them dirty, so the next draw or prepare rebuilds them.
     */
    private final Runnable release = () -> {
        layer = null;
        topBar = null;
        bottomBar = null;
        dirty = true;
        barsDirty = true;
        invalidate();
    };
    /**
     * In seconds: the first gleam starts 1.3 s after activation, each sweep lasts 1.9 s, and a new
     * sweep starts every 16 s.
     */
    private static final float SHEEN_DELAY = 1.3f, SHEEN_LENGTH = 1.9f,
            SHEEN_EVERY = 16f;

    private static final class Sheen {
        final String text;
        final Paint paint;
        final float x, base, left, right;
        final int align;
        Sheen(String text, float x, float base, Paint p, int align) {
            this.text = text;
            this.x = x;
            this.base = base;
            this.align = align;
            // Copies the paint and strips its shader and mask filter, so both the measured width
            // and the later gleam use plain glyphs.
            paint = new Paint(p);
            paint.setShader(null);
            paint.setMaskFilter(null);
            float w = Board.width(text, paint);
            // ALIGN_RIGHT anchors the right edge at x, ALIGN_LEFT the left edge, anything else the centre
            float l = align == Board.ALIGN_LEFT ? x : align == Board.ALIGN_RIGHT ? x - w : x - w / 2f;
            // The horizontal extent lets drawSheens size one sweep that spans every registered
            // string.
            left = l;
            right = l + w;
        }
    }
    private List<Sheen> building;
    /**
     * building only exists while drawLayer runs; sheens is volatile because drawLayer may publish
     * it from the prepare thread while onDraw reads it on the main thread.
     */
    private volatile List<Sheen> sheens = new ArrayList<>();
    private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    BoardView(Context c) {
        super(c);
        Board.init(c);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Register a dynamic string to be lit by the sheen. Call only from drawContent(). */
    protected final void sheen(String text, float x, float base, Paint p, int align) {
        // Calls made outside drawContent find building null and are dropped, as are null or empty
        // strings.
        if (building != null && text != null && !text.isEmpty()) {
            building.add(new Sheen(text, x, base, p, align));
        }
    }

    /** Rebuild the expensive wall/ornament layer once. Live text is drawn every frame. */
    void invalidateStatic() {
        dirty = true;
        // Makes any prepare already running skip installing its layer, because its captured
        // generation no longer matches.
        staticGen++;
        invalidate();
    }

    void setChrome(BoardChrome next) {
        String key = next.key();
        // An identical key returns early, so chrome that has not changed causes no bar rebuild.
        if (key.equals(chromeKey)) return;
        chrome = next;
        chromeKey = key;
        barsDirty = true;
        barsGen++;
        invalidate();
    }

    void setActive(boolean on) {
        if (on == active) return;
        active = on;
        // Cancels a pending release first, so a quick off-then-on does not free bitmaps that are
        // about to be shown again.
        removeCallbacks(release);
        if (on) {
            // Restarts the sheen clock, so the first gleam comes SHEEN_DELAY seconds after each
            // activation.
            shownMs = SystemClock.uptimeMillis();
            invalidate();
        } else {
            postDelayed(release, RELEASE_DELAY_MS);
        }
    }

    boolean isActive() { return active; }

    protected float shownSeconds() { return (SystemClock.uptimeMillis() - shownMs) / 1000f; }

    /** Render the layer and bars off the main thread, then run done on the main thread. */
    void prepare(int w, int h, Runnable done) {
        // A board being prepared keeps its bitmaps at least until this prepare finishes.
        removeCallbacks(release);
        // Renders only when the size is known, nothing is in flight, and some bitmap is missing or
        // stale; otherwise done runs immediately on the calling thread.
        if (w > 0 && h > 0 && !preparing
                && (layer == null || dirty || topBar == null || bottomBar == null || barsDirty)) {
            preparing = true;
            int gen = staticGen;
            int bars = barsGen;
            PREPARE.execute(() -> {
                Bitmap[] result;
                try {
                    // A failed render is logged and treated as no result, so preparing still
                    // clears and done still runs.
                    result = render(w, h);
                } catch (Throwable e) {
                    Log.e("BoardView", "prepare failed", e);
                    result = null;
                }
                final Bitmap[] ready = result;
                MAIN.post(() -> {
                    preparing = false;
                    if (ready != null) {
                        // Only accept results that are still current.
                        if (gen == staticGen) {
                            layer = ready[0];
                            layerScale = Math.min(1f, Board.W / w);
                            dirty = false;
                        }
                        if (bars == barsGen) {
                            layerScale = Math.min(1f, Board.W / w);
                            topBar = ready[1];
                            bottomBar = ready[2];
                            barsDirty = false;
                        }
                    }
                    // If prepared while inactive, the bitmaps are freed after 10 s unless
                    // setActive(true) cancels the release first.
                    if (!active) {
                        removeCallbacks(release);
                        postDelayed(release, 10000);
                    }
                    invalidate();
                    // done runs on the main thread only after the new bitmaps are installed.
                    done.run();
                });
            });
            return;
        }
        done.run();
    }

    private Bitmap[] render(int w, int h) {
        // Uses the same cap as layerScale, so onDraw's s / layerScale maps the bars back to full
        // screen width.
        float s = Math.min(1f, Board.W / w);
        // Math.max(1, ...) keeps each bitmap dimension at least one pixel.
        Bitmap wallLayer = Bitmap.createBitmap(Math.max(1, Math.round(w * s)),
                Math.max(1, Math.round(h * s)), Bitmap.Config.ARGB_8888);
        drawLayer(wallLayer);
        Bitmap top = Bitmap.createBitmap(Math.max(1, Math.round(Board.W * s)),
                Math.max(1, Math.round(Board.TOP_BAR * s)), Bitmap.Config.ARGB_8888);
        Bitmap bottom = Bitmap.createBitmap(top.getWidth(), Math.max(1, Math.round(Board.BOTTOM_BAR * s)),
                Bitmap.Config.ARGB_8888);
        drawBars(top, bottom, s);
        return new Bitmap[] {wallLayer, top, bottom};
    }

    @Override protected void onDetachedFromWindow() {
        // Stops a pending release from running after the view has left the window.
        removeCallbacks(release);
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;
        // Dark only while no layer exists and none may be built here yet.
        // Keep showing the retained bitmap while an active refresh is rendering.
        if ((!active || preparing) && layer == null) {
            canvas.drawColor(0xFF0E0C0B);
            return;
        }

        // When no prepare is running, a missing or stale layer is rebuilt here synchronously on
        // the main thread.
        if (!preparing && (layer == null || dirty)) buildLayer(w, h);
        // Missing bars are built even during a prepare because they must exist to be drawn; bars
        // that are only stale wait for the prepare.
        if (topBar == null || bottomBar == null || (barsDirty && !preparing)) buildBars();
        float s = w / Board.W;
        float sy = h / Board.H;
        // The layer is stretched separately on each axis to fill the view exactly.
        float scaleX = w / (float) layer.getWidth();
        float scaleY = h / (float) layer.getHeight();
        matrix.setScale(scaleX, scaleY);
        canvas.drawBitmap(layer, matrix, bitmapPaint);
        // The bars are scaled uniformly by s, which undoes the layerScale they were rendered at.
        matrix.setScale(s / layerScale, s / layerScale);
        canvas.drawBitmap(topBar, matrix, bitmapPaint);
        // Moves the bottom bar down to board y 988, the row where drawBottomBar starts drawing.
        matrix.postTranslate(0, 988 * sy);
        canvas.drawBitmap(bottomBar, matrix, bitmapPaint);

        canvas.save();
        canvas.scale(s, sy);
        // Measured from construction, not activation, so the flames keep their phase across off
        // and on.
        float time = (SystemClock.uptimeMillis() - startMs) / 1000f;
        drawLive(canvas, time);
        drawSheens(canvas);
        drawBarFlames(canvas, time);
        canvas.restore();
        // The redraw loop runs only while active; an inactive board redraws only when something
        // invalidates it.
        if (active) postInvalidateDelayed(FRAME_MS);
    }

    /** A slow diagonal gleam across the dynamic text, then a pause until the next cycle. */
    private void drawSheens(Canvas canvas) {
        List<Sheen> list = sheens;
        if (list.isEmpty()) return;
        float t = shownSeconds() - SHEEN_DELAY;
        if (t < 0) return;
        // Example: at shownSeconds 17.5, t is 16.2 and c is 0.2, so a sweep draws; at 10, c is
        // 8.7, which is past 1.9, so nothing draws.
        float c = t % SHEEN_EVERY;
        if (c > SHEEN_LENGTH) return;
        // p runs from 0 to 1 over a sweep and e eases it: c = 0.2 gives p ≈ 0.105 and e ≈ 0.031.
        float p = c / SHEEN_LENGTH,
                e = p * p * (3 - 2 * p);                  // smoothstep
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE, maxTextSize = 0;
        for (Sheen s : list) {
            min = Math.min(min, s.left);
            max = Math.max(max, s.right);
            maxTextSize = Math.max(maxTextSize, s.paint.getTextSize());
        }
        // The band's half-width follows the largest text size, clamped to 70–200: a text size of
        // 100 gives 90.
        float w = Math.max(70, Math.min(200, maxTextSize * 0.9f));
        // x moves from max + w at e = 0 to min - w at e = 1, so the band enters fully right of all
        // text and leaves fully past the leftmost string.
        float x = max + w - e * ((max - min) + 2 * w);
        // Anchored at the first string's baseline; the end point rises 0.45w over a 2w run, which
        // tilts the band diagonally.
        Shader sh = new LinearGradient(x - w, list.get(0).base,
                x + w, list.get(0).base - w * 0.45f,
                new int[] {0x00FFF4D8, 0xA6FFF8E6, 0x00FFF4D8},
                new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        for (Sheen s : list) {
            // Each string keeps its own font settings but shares one gradient, so the gleam lines
            // up across all strings.
            sheenPaint.set(s.paint);
            sheenPaint.setShader(sh);
            sheenPaint.setColor(0xFFFFFFFF);               // shader carries the colour
            Board.draw(canvas, s.text, s.x, s.base, sheenPaint, s.align);
        }
    }

    private void buildLayer(int w, int h) {
        // The synchronous counterpart of render for the layer only; it reuses the existing bitmap
        // when its size still matches.
        layerScale = Math.min(1f, Board.W / w);
        int bw = Math.max(1, Math.round(w * layerScale));
        int bh = Math.max(1, Math.round(h * layerScale));
        if (layer == null || layer.getWidth() != bw || layer.getHeight() != bh) {
            layer = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        }
        drawLayer(layer);
        dirty = false;
    }

    private void drawLayer(Bitmap target) {
        target.eraseColor(0xFF000000);
        Canvas cacheCanvas = new Canvas(target);
        // Maps board units onto bitmap pixels separately on each axis.
        cacheCanvas.scale(target.getWidth() / Board.W, target.getHeight() / Board.H);
        Board.wall(cacheCanvas, wall());
        building = new ArrayList<>();
        drawContent(cacheCanvas);
        // The list is swapped in only after drawContent finishes, so drawSheens never sees a
        // partly built list.
        sheens = building;
        building = null;
        // Drawn after the content, so the diamond sits on top of it.
        drawBarDiamond(cacheCanvas);
    }

    private void drawBarFlames(Canvas canvas, float time) {
        float t = time * 0.8f, flicker = Flame.flicker(t, 11);
        // Centred on the lamp glow that drawNerTamid places at board x 1802.
        Flame.glow(canvas, 1802, 53, (0.94f + 0.06f * flicker) * 26, 0.28f + 0.12f * flicker);
        Flame.draw(canvas, 1802, 59.5f, 15, Flame.lean(t, 11) * 0.6f, flicker, 1);
        // Reads the volatile field once, since drawTopBar may replace it from the prepare thread.
        float[] fl = specialFlame;
        if (fl != null) Flame.draw(canvas, fl[0], fl[1], 22, Flame.lean(time, 12),
                Flame.flicker(time, 12), 1);
        // Sits in the circle that drawBottomBar draws at the same x when showNext is set.
        if (chrome.showNext) Flame.draw(canvas, 1813, 1047, 26, Flame.lean(time, 13),
                Flame.flicker(time, 13), 1);
    }

    private void buildBars() {
        // Uses layerScale, so the bars are rebuilt at the same scale as the current layer.
        float s = layerScale;
        int tw = Math.max(1, Math.round(Board.W * s)), th = Math.max(1, Math.round(Board.TOP_BAR * s)),
                bw = Math.max(1, Math.round(Board.W * s)), bh = Math.max(1, Math.round(Board.BOTTOM_BAR * s));
        if (topBar == null || topBar.getWidth() != tw || topBar.getHeight() != th)
            topBar = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
        if (bottomBar == null || bottomBar.getWidth() != bw || bottomBar.getHeight() != bh)
            bottomBar = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        drawBars(topBar, bottomBar, s);
        barsDirty = false;
    }

    private void drawBars(Bitmap top, Bitmap bottom, float s) {
        // Cleared to transparent because the bars are drawn over the layer.
        top.eraseColor(0x00000000);
        bottom.eraseColor(0x00000000);
        Canvas c = new Canvas(top);
        c.scale(s, s);
        drawTopBar(c);
        Canvas b = new Canvas(bottom);
        b.scale(s, s);
        // Shifts up by 988 so the bottom bar's board coordinates, which start at 988, land on
        // bitmap row 0.
        b.translate(0, -988);
        drawBottomBar(b);
    }

    private void drawTopBar(Canvas c) {
        c.drawRect(0, 0, Board.W, Board.TOP_BAR, Board.fill(
                Board.vertical(0, Board.TOP_BAR, new int[] {Board.BAR_DARK, Board.BAR}, null)));
        c.drawRect(96, 131, 1824, 132, Board.fill(Board.horizontal(96, 1824,
                new int[] {0x00C99A48, 0xA6C99A48, 0xF2F4D68C, 0xA6C99A48, 0x00C99A48},
                new float[] {0f, 0.16f, 0.5f, 0.84f, 1f})));
        drawNerTamid(c, 1780, 33);

        float nameSize = 46;
        Paint nm = Board.serif(700, nameSize, Board.INK);
        nm.setLetterSpacing(0.0065217395f);
        String disp = chrome.shul;
        float nameW = Board.width(disp, nm);
        if (nameW > MAX_NAME_W) {
            // Example: a measured width of 1000 gives a size of max(30, 46 × 760 / 1000) ≈ 35; if
            // the text is still too wide, two characters are cut and an ellipsis added on each
            // pass.
            nameSize = Math.max(30, 46f * MAX_NAME_W / nameW);
            nm.setTextSize(nameSize);
            while (disp.length() > 4 && Board.width(disp, nm) > MAX_NAME_W)
                disp = disp.substring(0, disp.length() - 2).trim() + "…";
        }
        float nameEnd = 1756;
        // The value Board.leaf returns is subtracted from the right edge to give the name's left
        // edge, which bounds the special text.
        float nameStart = nameEnd - Board.leaf(c, disp, nameEnd,
                Board.baseline(nm, (Board.TOP_BAR - nameSize * 1.15f) / 2f, 1.15f), nm, Board.ALIGN_RIGHT,
                new int[] {0xFFFFF3CF, 0xFFF0CF83, Board.BRASS, 0xFF94692A}, Board.GOLD_POS);

        Paint time = Board.digits(300, 86, Board.INK);
        time.setLetterSpacing(-0.011627907f);
        // Width is measured on "00:00" rather than chrome.time, so the divider's position does not
        // depend on the current time string.
        float timeW = Board.width("00:00", time), baseline = Board.baseline(time, 23, 1);
        Board.draw(c, chrome.time, 96, baseline, time, Board.ALIGN_LEFT);

        float dividerX = 96 + timeW + 30;
        c.drawRect(dividerX, 32, dividerX + 1, 100, Board.fill(
                Board.vertical(32, 100, new int[] {0x00C99A48, 0xCCC99A48, 0x00C99A48}, null)));
        Paint heb = Board.serif(500, 34, 0xFFEBD9AE);
        Paint greg = Board.sans(300, 24, Board.MUTED_2);
        // Both date lines are drawn right-aligned (ALIGN_RIGHT) at this x, after the wider of the two.
        float dateRight = dividerX + 1 + 30 + Math.max(Board.width(chrome.hebDate, heb), Board.width(chrome.gregDate, greg));
        Paint.FontMetrics gm = greg.getFontMetrics();
        // Block height is the Hebrew line (34 × 1.1), a 5-unit gap and one Gregorian line; topY
        // centres that block in the bar.
        float blockH = 34 * 1.1f + 5 + (gm.descent - gm.ascent + gm.leading);
        float topY = (Board.TOP_BAR - blockH) / 2f;
        Board.draw(c, chrome.hebDate, dateRight, Board.baseline(heb, topY, 1.1f), heb, Board.ALIGN_RIGHT);
        Board.draw(c, chrome.gregDate, dateRight,
                topY + 34f * 1.1f + 5 + gm.leading / 2f - gm.ascent, greg, Board.ALIGN_RIGHT);

        if (chrome.special != null && !chrome.special.isEmpty()) {
            // The event text and its flame are centred as a group between the date and the name.
            Paint sp = Board.serif(500, 31, Board.CANDLE_SOFT);
            float gap = 80;
            // The space between the date and the name, minus the gap and 30 units for the flame,
            // with a floor of 100.
            String shown = Board.fit(chrome.special, sp, Math.max(100, nameStart - dateRight - gap - 30));
            float sW = Board.width(shown, sp);
            // The group is the text plus 30 units for the flame; the text ends 30 units left of
            // the group's right edge and the flame sits 8 units left of it.
            float groupCentre = (nameStart + dateRight) / 2f, groupW = sW + 30;
            float groupRight = groupCentre + groupW / 2f;
            float textX = groupRight - 30;
            float flameCentre = groupRight - 8;
            float spBase = Board.baseline(sp, 47.4f, 1.2f);
            Board.glow(c, shown, textX, spBase, sp, Board.ALIGN_RIGHT,
                    Board.rgba(255, 181, 74, 0.35f), 22, 0);
            Board.draw(c, shown, textX, spBase, sp, Board.ALIGN_RIGHT);
            // Read by drawBarFlames, which draws this flame live on every frame.
            specialFlame = new float[] {flameCentre, 77};
        } else specialFlame = null;
    }

    private static void drawNerTamid(Canvas c, float x, float y) {
        c.save();
        c.translate(x, y);
        // Lamp coordinates are local to the translated origin: glow, chain, bowl and drip.
        c.drawCircle(22, 21, 22, Board.fill(Board.ellipse(22, 21, 22, 22,
                new int[] {Board.rgba(255, 213, 138, 0.75f), Board.rgba(255, 181, 74, 0f)}, null)));
        Paint chain = Board.stroke(Board.BRASS, 2);
        chain.setStrokeCap(Paint.Cap.ROUND);
        c.drawLine(22, 0, 22, 5, chain);
        c.drawLine(22, 5, 7, 27, Board.stroke(0xFFB88A3E, 1.4f));
        c.drawLine(22, 5, 37, 27, Board.stroke(0xFFB88A3E, 1.4f));
        c.drawPath(Board.svg("M5 27 H39 C39 39.5 31.5 47 22 47 C12.5 47 5 39.5 5 27 Z"),
                Board.fill(Board.vertical(27, 47, new int[] {0xFFF8E3A8, Board.BRASS, 0xFF6E4D1C}, null)));
        c.drawLine(5, 27, 39, 27, Board.stroke(0xFFFBEBC0, 1.4f));
        c.drawPath(Board.svg("M22 47 C19.5 51 20.2 55 22 58 C23.8 55 24.5 51 22 47 Z"),
                Board.fill(0xFF9A6E2C));
        c.restore();
    }

    private static void drawBarDiamond(Canvas c) {
        Board.solidDiamond(c, 959.5f, 132.5f, 21, Board.BAR);
        Board.goldDiamond(c, 959.5f, 132.5f, 11, 0);
    }

    private void drawBottomBar(Canvas c) {
        c.drawRect(0, 988, Board.W, Board.H, Board.fill(
                Board.vertical(988, Board.H, new int[] {Board.BAR, Board.BAR_DARK}, null)));
        c.drawRect(96, 988, 1824, 989, Board.fill(Board.horizontal(96, 1824,
                new int[] {0x00C99A48, 0x73C99A48, 0x73C99A48, 0x00C99A48},
                new float[] {0f, 0.2f, 0.8f, 1f})));
        float statusRight = 1824;
        // The next-prayer block is laid out right to left from x 1784; each value Board.draw
        // returns plus an 18-unit gap is subtracted to place the next item.
        if (chrome.showNext) {
            c.drawCircle(1813, 1036, 15, Board.fill(Board.alpha(0xFFFFB54A, 0.16f)));
            float right = 1784;
            Paint label = Board.sans(300, 26, Board.MUTED_2);
            right = right - (Board.draw(c, "התפילה הבאה", right,
                    centre(label, 1034), label, Board.ALIGN_RIGHT) + 18);
            Paint name = Board.serif(700, 38, Board.INK);
            right = right - (Board.draw(c, chrome.nextLabel, right,
                    centre(name, 1034), name, Board.ALIGN_RIGHT) + 18);
            Paint time = Board.digits(400, 44, Board.CANDLE);
            right = right - (Board.draw(c, chrome.nextTime, right,
                    centre(time, 1034), time, Board.ALIGN_RIGHT) + 18);
            c.drawRect(right - 1, 1017, right, 1051, Board.fill(Board.rgba(255, 181, 74, 0.4f)));
            Paint inLabel = Board.sans(400, 26, Board.CANDLE);
            right = right - 19;
            right = right - Board.draw(c, chrome.nextIn, right,
                    centre(inLabel, 1034), inLabel, Board.ALIGN_RIGHT);
            // Left limit for the context text, with a 40-unit margin; without showNext it stays at
            // 1824.
            statusRight = right - 40;
        }

        // At least one page marker is drawn, even when pageCount is zero.
        int count = Math.max(1, chrome.pageCount);
        float stripW = count * 20 + (count - 1) * 6;
        for (int p = 0; p < count; p++) {
            // Example: with 3 pages stripW is 72 and the markers sit at x 158, 132 and 106, so
            // page 0 is rightmost.
            float cx = 96 + stripW - 10 - p * 26;
            if (p == chrome.pageIndex) Board.goldDiamond(c, cx, 1034, 13, 1);
            else Board.outlineDiamond(c, cx, 1034, 8, Board.OUTLINE, 1.5f);
        }
        float centreLeft = 96 + stripW + 22;
        boolean hasUpdate = chrome.update != null && !chrome.update.isEmpty();
        Paint status = hasUpdate
                ? Board.sans(400, 24, Board.GOLD)
                : Board.sans(300, 24, Board.FAINT);
        // The status text starts after the page strip, and centreRight is where it ends plus 40.
        float centreRight = centreLeft + Board.draw(c, hasUpdate ? chrome.update
                : chrome.upNext, centreLeft, centre(status, 1034), status, Board.ALIGN_LEFT) + 40;

        if (chrome.context != null && !chrome.context.isEmpty()) {
            float gap = statusRight - centreRight;
            // Context text is shown only with more than 120 units free, centred (ALIGN_CENTER) between
            // the status text and the next-prayer block.
            if (gap > 120) {
                Paint context = Board.sans(300, 26, Board.MUTED);
                String shown = Board.fit(chrome.context, context, gap);
                Board.draw(c, shown, (centreRight + statusRight) / 2f, centre(context, 1034), context,
                        Board.ALIGN_CENTER);
            }
        }
    }

    static float centre(Paint p, float y) {
        Paint.FontMetrics fm = p.getFontMetrics();
        // Ascent is negative, so this moves the baseline until the glyph box is centred on y.
        return y - (fm.ascent + fm.descent) / 2f;
    }

    /**
     * Converts position plus size into edge coordinates.
     */
    static RectF rect(float x, float y, float w, float h) {
        return new RectF(x, y, x + w, y + h);
    }

    protected abstract Board.Wall wall();
    /**
     * Written by drawTopBar on whichever thread renders the bars, and read each frame by
     * drawBarFlames.
     */
    private volatile float[] specialFlame;
    /**
     * Runs once per layer render, possibly on the prepare thread, with the canvas in board units;
     * it is the only place where sheen registers text.
     */
    protected abstract void drawContent(Canvas canvas);
    /**
     * Called every frame in board units after the cached bitmaps and before the sheens; seconds
     * counts from construction.
     */
    protected void drawLive(Canvas canvas, float seconds) {}
}
