package com.galvevel.memorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;

/**
 * The menorah of the Hanukkah page, drawn over the page's wall: eight holders and the raised
 * shamash, the lit candles with their live flames, the caption, and the next lighting time. It is
 * a plain transparent View laid over the board and draws in the board's 1920×1080 units.
 */
final class HanukkahView extends View {

    // Redraw interval while something burns, as BoardView does.
    private static final long FRAME_MS = 40;
    /**
     * The staged lighting: the shamash at 0.2 s, then one candle every 0.7 s from 0.9 s. The eighth
     * candle lights at 5.8 s and has finished growing by 6.3 s, inside the 7 s of a page.
     */
    private static final float SHAMASH_AT = 0.2f, FIRST_AT = 0.9f, STEP = 0.7f;

    // Holder geometry: the cups' top, the raised shamash cup's top, and the candles' size.
    private static final float CUP_Y = 452f, SHAMASH_Y = 392f, CANDLE_H = 100f, CANDLE_W = 26f;
    private static final float FLAME_H = 46f, FLAME_R = 46f;

    private int candles;
    private boolean burning;
    private boolean ceremonyAllowed;
    private String caption = "";
    private String extra = "";
    private String when = "";      // the label beside the next lighting time
    private String time = "";      // "HH:mm", empty when no time is shown

    private final long startMs = SystemClock.uptimeMillis();
    /**
     * When the lighting began. A minute in the past means the lights already burn, which is how
     * every new scene starts; relight() moves it to now.
     */
    private long litMs = startMs - 60_000L;

    private final Paint bar = Board.brass(420, 1500);
    private final Paint stem = Board.brass(946, 974);
    private final Paint foot = Board.brass(850, 1070);
    // Candle-local paints, drawn after translating to the candle's centre.
    private final Paint cup = Board.brass(-24, 24);
    private final Paint post = Board.brass(-8, 8);
    private final Paint wax = Board.fill(Board.horizontal(-CANDLE_W / 2, CANDLE_W / 2,
            new int[]{0xFFC9BCA6, 0xFFFFF8EA, 0xFFD8CBB4}, new float[]{0, 0.4f, 1f}));
    private final Paint wick = Board.stroke(0xFF2A1F12, 2);
    private final Path cupPath = Board.svg("M-24 0 H24 L16 18 H-16 Z");
    private final Path footPath = Board.svg("M880 618 H1040 L1070 644 H850 Z");

    private final Paint captionPaint;
    private final Paint extraPaint;
    private final Paint whenPaint;
    private final Paint timePaint;

    HanukkahView(Context context) {
        super(context);
        // Fonts load from the app's assets, so Board needs them before the paints are built.
        Board.init(context);
        captionPaint = Board.serif(900, 84, Board.INK);
        extraPaint = Board.serif(500, 40, Board.INK_SOFT);
        whenPaint = Board.sans(300, 32, Board.MUTED);
        timePaint = Board.digits(400, 56, Board.CANDLE);
    }

    /** Whether relight() may stage the lighting; true when pages stay up at least 7 s. */
    void setCeremonyAllowed(boolean allowed) {
        ceremonyAllowed = allowed;
    }

    /**
     * The scene to show. Same values leave a running lighting alone; a change in the lights shows
     * them already burning, so only relight() stages a lighting.
     */
    void setScene(int candles, boolean burning, boolean withTime, String caption, String extra) {
        if (candles != this.candles || burning != this.burning) {
            litMs = SystemClock.uptimeMillis() - 60_000L;
        }
        this.candles = candles;
        this.burning = burning;
        this.caption = caption;
        this.extra = extra;
        // The caption shrinks from 84 toward 56 to fit between the sides.
        Board.fitSize(caption, captionPaint, 84, 56, 1600);
        when = "";
        time = "";
        if (withTime) {
            HanukkahCalendar.Status s = HanukkahCalendar.getStatus();
            // No further lighting (0) leaves the time out.
            if (s.nextCandles > 0 && s.nextLightingMillis > 0) {
                Calendar cal = Calendar.getInstance(HanukkahCalendar.TZ);
                cal.setTimeInMillis(s.nextLightingMillis);
                // Locale.US keeps the digits ASCII, as in BoardChrome.
                time = String.format(Locale.US, "%02d:%02d",
                        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                when = "הדלקה, " + Board.WEEKDAYS[s.nextLightingDayOfWeek];
            }
        }
        invalidate();
    }

    /** Replays the lighting of the burning candles, one after another, when the ceremony is allowed. */
    void relight() {
        if (!ceremonyAllowed || !burning || candles == 0) {
            return;  // the lights simply burn
        }
        litMs = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the frame loop, which stops by itself while detached.
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;
        canvas.save();
        canvas.scale(w / Board.W, h / Board.H);
        drawMenorah(canvas);
        long now = SystemClock.uptimeMillis();
        if (burning && candles > 0) drawFlames(canvas, (now - startMs) / 1000f, (now - litMs) / 1000f);
        drawText(canvas);
        canvas.restore();
        // About 25 frames per second while something burns. A detached view posts nothing.
        if (burning && candles > 0) postInvalidateDelayed(FRAME_MS);
    }

    /**
     * Holder centres, left to right: four on each side of the shamash, 124 apart, with a wider gap
     * of 288 around the centre. Slot 0 is at 444 and slot 7 at 1476.
     */
    private static float slotX(int slot) {
        return slot < 4 ? 960 - 144 - (3 - slot) * 124f : 960 + 144 + (slot - 4) * 124f;
    }

    /** The candles stand from the right: with n lights, slots 8 − n to 7 hold them. */
    private boolean holdsCandle(int slot) {
        return slot >= 8 - candles;
    }

    private void drawMenorah(Canvas c) {
        // Foot, stem with two knops, the crossbar, and the shamash's post above it.
        c.drawPath(footPath, foot);
        c.drawRect(950, 486, 970, 620, stem);
        c.drawOval(936, 540, 984, 556, stem);
        c.drawOval(940, 600, 980, 614, stem);
        c.drawRoundRect(420, 470, 1500, 488, 9, 9, bar);
        for (int slot = 0; slot < 8; slot++) holder(c, slotX(slot), CUP_Y, holdsCandle(slot));
        c.save();
        c.translate(960, 0);
        c.drawRect(-8, SHAMASH_Y + 18, 8, 470, post);
        c.restore();
        holder(c, 960, SHAMASH_Y, candles > 0);
    }

    /** One cup whose top is at {@code top}, with a candle standing in it when {@code withCandle}. */
    private void holder(Canvas c, float x, float top, boolean withCandle) {
        c.save();
        c.translate(x, top);
        c.drawPath(cupPath, cup);
        if (withCandle) {
            c.drawRect(-CANDLE_W / 2, -CANDLE_H, CANDLE_W / 2, 0, wax);
            // The wick, from the candle's top up to just under the flame's base.
            c.drawLine(0, -CANDLE_H, 0, -CANDLE_H - 8, wick);
        }
        c.restore();
    }

    /**
     * The flames. {@code since} is the time since the lighting began; each light's age subtracts
     * its turn, so the newest candle (the left-most) lights first, then the rest towards the
     * right.
     */
    private void drawFlames(Canvas c, float t, float since) {
        Flame.burn(c, 960, SHAMASH_Y - CANDLE_H - 9, FLAME_H, FLAME_R, 0.5f, since - SHAMASH_AT, t, 9);
        int first = 8 - candles;
        for (int slot = first; slot < 8; slot++) {
            float age = since - (FIRST_AT + (slot - first) * STEP);
            Flame.burn(c, slotX(slot), CUP_Y - CANDLE_H - 9, FLAME_H, FLAME_R, 0.5f, age, t, slot + 1);
        }
    }

    /** The caption, the extra line under it, and the next lighting time. */
    private void drawText(Canvas c) {
        float y = 680;
        float base = Board.baseline(captionPaint, y, 1.15f);
        Board.gold(c, caption, 960, base, captionPaint, Board.ALIGN_CENTER);
        y += captionPaint.getTextSize() * 1.15f + 14;
        if (!extra.isEmpty()) {
            Board.draw(c, extra, 960, Board.baseline(extraPaint, y, 1.5f), extraPaint, Board.ALIGN_CENTER);
            y += 40 * 1.5f + 10;
        }
        if (time.isEmpty()) return;
        // One centred row read right to left: the label, a brass diamond, the time.
        float cy = y + 36;
        float lw = Board.width(when, whenPaint);
        float tw = Board.width(time, timePaint);
        float right = 960 + (lw + 48 + tw) / 2f;
        Board.draw(c, when, right, BoardView.centre(whenPaint, cy), whenPaint, Board.ALIGN_RIGHT);
        Board.solidDiamond(c, right - lw - 24, cy, 7, Board.BRASS);
        Board.draw(c, time, right - lw - 48, BoardView.centre(timePaint, cy), timePaint, Board.ALIGN_RIGHT);
    }
}
