/*
 * Draws a candle flame and its glow from two bitmaps that are painted once on first use and then
 * placed with a shared matrix and paint on every call. burn ties the pieces together. It turns the
 * seconds since ignition into a growth curve, a flare and a brightness ramp, then combines them
 * with flicker and lean values derived from time and a per-flame seed before calling glow and
 * draw. Every call mutates the same static MATRIX and PAINT without locking, so one draw must
 * finish before the next begins.
 */
package com.galvevel.memorial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/**
 * The flame renderer: a flame sprite and a warm glow sprite, each baked once
 * and then drawn scaled, skewed and faded onto the canvas.
 */
final class Flame {

    private static final float PX = 8f;          // sprite pixels per path unit
    private static final float BASE_X = 88f;     // the flame's base-center in sprite pixels
    private static final float BASE_Y = 256f;
    /**
     * With PX at 8, a flame drawn h px tall is scaled by h / 208; the drawn body spans 26 units,
     * from y 2 to y 28 of the path.
     */
    private static final float UNITS = 26f;      // the flame's height in path units

    private static final int GLOW = 256;         // side of the glow sprite in pixels

    /**
     * Null until sprites() first runs; both bitmaps are assigned together at its end, so a
     * non-null flame means glow is ready too.
     */
    private static Bitmap flame;
    private static Bitmap glow;

    private static final Matrix MATRIX = new Matrix();
    private static final Paint PAINT = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    private Flame() {
    }

    private static void sprites() {
        if (flame != null) {
            return;
        }
        // 22 by 36 units at 8 px each gives a 176 by 288 bitmap; the base center 88, 256 is path
        // point 11, 28 plus the 4-unit shift, times 8.
        Bitmap flameBitmap = Bitmap.createBitmap(
                Math.round(22 * PX), Math.round(36 * PX), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(flameBitmap);
        c.scale(PX, PX);
        // Moving the paths down 4 units leaves room above the tip for the blurred halo.
        c.translate(0f, 4f);

        // A soft blurred halo under the flame body.
        Path outer = Board.svg(Board.FLAME_OUTER);
        Paint heat = Board.fill(Board.rgba(0xff, 0xaa, 0x46, 0.55f));
        heat.setMaskFilter(Board.blur(3f));
        c.drawPath(outer, heat);

        c.drawPath(outer, Board.fill(Board.vertical(2, 28,
                new int[]{0xffffa445, 0xffffc96c, 0xffffe6ae, 0xfff39a45},
                new float[]{0f, 0.38f, 0.8f, 1f})));

        Path core = Board.svg(Board.FLAME_INNER);
        c.drawPath(core, Board.fill(Board.vertical(12, 24.5f, new int[]{0xfffff3d6, 0xfffffcf2}, null)));

        // Mipmaps keep the sprite smooth when it is drawn far smaller than its 176 px width.
        flameBitmap.setHasMipMap(true);

        // The warm disc, a circular radial gradient fading out to the edge.
        Bitmap discBitmap = Bitmap.createBitmap(GLOW, GLOW, Bitmap.Config.ARGB_8888);
        Canvas dc = new Canvas(discBitmap);
        dc.drawCircle(GLOW / 2f, GLOW / 2f, GLOW / 2f,
                Board.fill(new RadialGradient(GLOW / 2f, GLOW / 2f, GLOW / 2f,
                        new int[]{Board.rgba(0xff, 0xd6, 0x8c, 1f), Board.rgba(0xff, 0xb0, 0x50, 0.42f), Board.rgba(0xff, 0xa0, 0x3c, 0f)},
                        new float[]{0f, 0.35f, 1f}, Shader.TileMode.CLAMP)));
        discBitmap.setHasMipMap(true);
        flame = flameBitmap;
        glow = discBitmap;
    }

    /**
     * The flame itself. {@code height} is in px and ({@code cx},
     * {@code baseY}) is the flame's base-center.
     */
    static void draw(Canvas canvas, float cx, float baseY, float height,
                     float lean, float narrow, float brightness) {
        if (brightness <= 0.004f || height <= 0.5f) {
            return;
        }
        sprites();
        // Maps the 26-unit flame to the requested height: a height of 104 px gives s = 104 / 208 =
        // 0.5.
        float s = height / (UNITS * PX);
        // The order matters: the base center moves to the origin, then scale and skew apply about
        // it, then it moves to (cx, baseY), so the base stays fixed while the flame stretches and
        // leans.
        MATRIX.setTranslate(-BASE_X, -BASE_Y);
        // narrow stretches the height and thins the width by half as much; narrow 1.1 gives an x
        // scale of 0.95 s and a y scale of 1.1 s.
        MATRIX.postScale(s * (1f - 0.5f * (narrow - 1f)), s * narrow);
        // The flame points toward negative y, so this shear moves each point right by lean times
        // its distance above the base, tilting the tip.
        MATRIX.postSkew(-lean, 0f);
        MATRIX.postTranslate(cx, baseY);
        // Brightness above 1 is clamped; burn passes 1.6 × bright, so the flame reaches full
        // opacity at an age of about 0.31 s.
        PAINT.setAlpha(Math.round(255f * Math.min(1f, brightness)));
        canvas.drawBitmap(flame, MATRIX, PAINT);
    }

    /**
     * The warm disc behind the flame: an ellipse of radii {@code rx} and
     * {@code ry} centered on ({@code cx}, {@code cy}).
     */
    static void glow(Canvas canvas, float cx, float cy, float rx, float ry, float alpha) {
        if (alpha <= 0.004f || rx <= 0.5f || ry <= 0.5f) {
            return;
        }
        sprites();
        // Scales the 256 px disc to 2rx by 2ry and puts its top-left corner at (cx - rx, cy -
        // ry), centering it on the point.
        MATRIX.setScale(2f * rx / GLOW, 2f * ry / GLOW);
        MATRIX.postTranslate(cx - rx, cy - ry);
        PAINT.setAlpha(Math.round(255f * Math.min(1f, alpha)));
        canvas.drawBitmap(glow, MATRIX, PAINT);
    }

    static void glow(Canvas canvas, float cx, float cy, float radius, float alpha) {
        glow(canvas, cx, cy, radius, radius, alpha);
    }

    /**
     * Smooth value noise in [-1, 1] (smoothstep-interpolated hash lattice).
     */
    static float noise(float t, int seed) {
        // floor, not a cast, so negative t picks the lattice point below: t = -0.3 gives i0 = -1
        // and f = 0.7.
        int i0 = (int) Math.floor(t);
        float f = t - i0;
        float v0 = hash01(i0, seed) * 2f - 1f;
        float v1 = hash01(i0 + 1, seed) * 2f - 1f;
        // f²(3 - 2f) eases between the two lattice values so the slope is zero at each integer,
        // with no visible kinks.
        return v0 + (v1 - v0) * (f * f * (3f - 2f * f));
    }

    /**
     * The flicker factor around 1: a sum of three sines of time in seconds,
     * phase-shifted by the seed.
     */
    static float flicker(float t, int seed) {
        // The amplitudes sum to 0.115, so the factor always stays between 0.885 and 1.115.
        return 1f + 0.060f * (float) Math.sin(6.1f * t + 2.3f * seed)
                + 0.035f * (float) Math.sin(14.7f * t + 1.1f * seed)
                + 0.020f * (float) Math.sin(23.3f * t + 0.7f * seed);
    }

    /** The flame's slow lean: two sines, phase-shifted by the seed. */
    static float lean(float t, int seed) {
        // The amplitudes sum to 0.07, so the lean stays within ±0.07.
        return 0.045f * (float) Math.sin(1.3f * t + 1.7f * seed)
                + 0.025f * (float) Math.sin(3.1f * t + 0.9f * seed);
    }

    /**
     * The ignition curve: height rises from 0 over the first 0.5 s,
     * overshooting slightly before settling at 1.
     */
    static float grow(float t) {
        if (t <= 0) {
            return 0f;
        }
        // p runs from -1 at t 0 to 0 at t 0.5 s, giving 1 - 2.9 + 1.9 = 0 at the start and 1 at
        // the end; the peak of about 1.12 comes at p ≈ -0.437, that is t ≈ 0.28 s.
        float p = Math.min(1f, t / 0.5f) - 1f;
        return 1f + 2.9f * p * p * p + 1.9f * p * p;
    }

    /** A single flare during the first 0.7 s of ignition, 0 otherwise. */
    static float flare(float t) {
        if (t > 0 && t < 0.7f) {
            // Half a sine wave: 0 at ignition, 1 at 0.35 s and back to 0 at 0.7 s.
            return (float) Math.sin(Math.PI * t / 0.7f);
        }
        return 0f;
    }

    /**
     * One burning flame: ignition growth + flare + the warm disc behind + the
     * flame. {@code radius} is the disc's radius (0 for no disc),
     * {@code alpha} its opacity, {@code age} seconds since ignition (0 or
     * less draws nothing), {@code t} the flicker time.
     */
    static void burn(Canvas canvas, float cx, float baseY, float height,
                     float radius, float alpha, float age, float t, int seed) {
        if (age <= 0) {
            return;
        }
        float growth = grow(age);
        float boost = flare(age);
        float flick = flicker(t, seed);
        // Brightness ramps linearly to 1 over the first 0.5 s and then stays there.
        float bright = Math.min(1f, age / 0.5f);
        if (radius > 0) {
            // The glow is centered 0.38 of the height above the base; its radius breathes with the
            // flicker and swells by up to 25% during the flare, and the flare adds up to 0.45 to
            // its opacity.
            glow(canvas, cx, baseY - 0.38f * height, radius * (0.92f + 0.08f * flick) * (1f + 0.25f * boost),
                    alpha * bright * (0.85f + 0.15f * flick) + 0.45f * boost);
        }
        // The flicker factor doubles as the narrow argument, so a stronger flicker draws a taller,
        // thinner flame; the base is moved 0.06 of the height lower.
        draw(canvas, cx, baseY + 0.06f * height, height * growth, lean(t, seed), flick, 1.6f * bright);
    }

    /** Deterministic hash to [0, 1]. */
    static float hash01(int x, int seed) {
        // Java int multiplication wraps on overflow, which the mixing depends on; only the low 16
        // bits are kept, scaled so that 0xffff maps to exactly 1.
        int h = x * 374761393 + seed * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        return (h & 0xffff) / 65535f;
    }
}
