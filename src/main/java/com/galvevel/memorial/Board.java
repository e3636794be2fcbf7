package com.galvevel.memorial;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.os.Build;
import android.util.Log;

import androidx.core.graphics.PathParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**  Shared drawing primitives for the board: fonts and text, gradients, blur and shadows, ornaments,
 *  the wall and the arch window. Sizes are in board px on a {@link #W}×{@link #H} canvas.
 */
final class Board {

    private Board() { }

    /* Alignment codes for {@link #draw}. */
    static final int ALIGN_RIGHT = 0;
    static final int ALIGN_LEFT = 1;
    static final int ALIGN_CENTER = 2;

    /* Board geometry. */
    static final float W = 1920f;
    static final float H = 1080f;
    static final float SIDE = 96f;
    static final float TOP_BAR = 132f;
    static final float BOTTOM_BAR = 92f;

    /* Palette. */
    static final int BAR = 0xFF120F0C;
    static final int BAR_DARK = 0xFF0A0806;
    static final int BRASS = 0xFFC99A48;
    static final int CANDLE = 0xFFFFC56E;
    static final int CANDLE_SOFT = 0xFFFFD08A;
    static final int FAINT = 0xFF9E8B6C;
    static final int GOLD = 0xFFE9C77E;
    static final int INK = 0xFFF3E7CF;
    static final int INK_SOFT = 0xFFE3D4B4;
    static final int MOON = 0xFFDDE4F6;
    static final int MOON_LABEL = 0xFFC8D2EE;
    static final int MUTED = 0xFFC9B693;
    static final int MUTED_2 = 0xFFB9A584;
    static final int OUTLINE = 0xFF6B5638;

    /**  RLM: every Hebrew string below reads right-to-left inside Android's left-anchored {@code Paint}. */
    private static final String RLM = "\u200F";

    private static final String TAG = "Board";
    private static AssetManager assets;

    static final String[] WEEKDAYS = {"", "\u05d9\u05d5\u05dd \u05e8\u05d0\u05e9\u05d5\u05df",
            "\u05d9\u05d5\u05dd \u05e9\u05e0\u05d9", "\u05d9\u05d5\u05dd \u05e9\u05dc\u05d9\u05e9\u05d9",
            "\u05d9\u05d5\u05dd \u05e8\u05d1\u05d9\u05e2\u05d9", "\u05d9\u05d5\u05dd \u05d7\u05de\u05d9\u05e9\u05d9",
            "\u05d9\u05d5\u05dd \u05e9\u05d9\u05e9\u05d9", "\u05e9\u05d1\u05ea"};
    static final String[] MONTHS = {"\u05d1\u05d9\u05e0\u05d5\u05d0\u05e8",
            "\u05d1\u05e4\u05d1\u05e8\u05d5\u05d0\u05e8", "\u05d1\u05de\u05e8\u05e5",
            "\u05d1\u05d0\u05e4\u05e8\u05d9\u05dc", "\u05d1\u05de\u05d0\u05d9", "\u05d1\u05d9\u05d5\u05e0\u05d9",
            "\u05d1\u05d9\u05d5\u05dc\u05d9", "\u05d1\u05d0\u05d5\u05d2\u05d5\u05e1\u05d8",
            "\u05d1\u05e1\u05e4\u05d8\u05de\u05d1\u05e8", "\u05d1\u05d0\u05d5\u05e7\u05d8\u05d5\u05d1\u05e8",
            "\u05d1\u05e0\u05d5\u05d1\u05de\u05d1\u05e8", "\u05d1\u05d3\u05e6\u05de\u05d1\u05e8"};

    static void init(Context context) {
        if (assets == null) {
            // The application context is kept so no activity is held. The first call wins, and it
            // must run before any font is loaded.
            assets = context.getApplicationContext().getAssets();
        }
    }

    /** Loaded typefaces, keyed by family and snapped weight. */
    private static final Map<String, Typeface> FONTS = new HashMap<>();

    /** Frank Ruhl Libre, snapped to the nearest bundled weight. */
    static synchronized Typeface frl(int weight) {
        // 800 and up maps to 900, 600-799 to 700, 450-599 to 500, and lower values to 400; 650
        // becomes 700.
        final var w = weight >= 800 ? 900 : weight >= 600 ? 700 : weight >= 450 ? 500 : 400;
        // The family prefix keeps Frank Ruhl Libre and Heebo weights apart in the one map.
        final var key = "frl" + w;
        var face = FONTS.get(key);
        if (face == null) {
            face = loadFrl(w);
            FONTS.put(key, face);
        }
        return face;
    }

    /** Heebo — the board's sans. One TTF per weight. */
    static synchronized Typeface heebo(int weight) {
        // 600 and up maps to 700, 450-599 to 500, 350-449 to 400, 250-349 to 300, and lower values
        // to 200.
        final var w = weight >= 600 ? 700 : weight >= 450 ? 500 : weight >= 350 ? 400 : weight >= 250 ? 300 : 200;
        final var key = "heebo" + w;
        var face = FONTS.get(key);
        if (face == null) {
            try {
                face = Typeface.createFromAsset(assets, "fonts/heebo-" + w + ".ttf");
            } catch (Exception e) {
                Log.e(TAG, "Heebo " + w + " missing", e);
                face = Typeface.create("sans-serif", w >= 500 ? Typeface.BOLD : Typeface.NORMAL);
            }
            // A fallback face is cached as well, so a missing asset is logged once per weight.
            FONTS.put(key, face);
        }
        return face;
    }

    private static Typeface loadFrl(int weight) {
        final var he = "fonts/frl-he-" + weight + ".ttf";
        final var la = "fonts/frl-la-" + weight + ".ttf";
        try {
            // Font.Builder and CustomFallbackBuilder need API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                /* Hebrew face first, the Latin face as its fallback, then the system serif. */
                final var font = new Font.Builder(assets, he).build();
                final var fallback = new Font.Builder(assets, la).build();
                return new Typeface.CustomFallbackBuilder(new FontFamily.Builder(font).build())
                        .addCustomFallback(new FontFamily.Builder(fallback).build())
                        .setSystemFallback("serif")
                        .build();
            }
            /* Before API 29: the Hebrew face alone. */
            return Typeface.createFromAsset(assets, he);
        } catch (Exception e) {
            Log.e(TAG, "Frank Ruhl Libre " + weight + " missing", e);
            // Only 700 and 900 fall back to bold; 500 stays normal.
            return Typeface.create(Typeface.SERIF, weight >= 700 ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    static Paint text(Typeface face, float size, int color) {
        final var paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTypeface(face);
        paint.setTextSize(size);
        paint.setColor(color);
        return paint;
    }

    /** Tabular figures: every digit the same advance. */
    static Paint digits(int weight, float size, int color) {
        final var paint = text(heebo(weight), size, color);
        // Changing digits keep the same width, so the text does not shift.
        paint.setFontFeatureSettings("'tnum'");
        return paint;
    }

    /** Heebo text paint. */
    static Paint sans(int weight, float size, int color) {
        return text(heebo(weight), size, color);
    }

    /** Frank Ruhl Libre text paint. */
    static Paint serif(int weight, float size, int color) {
        return text(frl(weight), size, color);
    }

    /**
     *  Draw text prefixed with an RLM so it reads right-to-left, anchored at {@code x} with the given
     *  alignment ({@link #ALIGN_RIGHT}, {@link #ALIGN_LEFT} or {@link #ALIGN_CENTER}).
     *
     *  @return the advance, or 0 for null or empty text
     */
    static float draw(Canvas c, String s, float x, float baseline, Paint paint, int align) {
        if (s == null || s.isEmpty()) return 0;
        // width() adds the same RLM, so measured and drawn widths agree.
        final var shaped = RLM + s;
        // The paint keeps this alignment after the call. Any code other than ALIGN_RIGHT or
        // ALIGN_LEFT draws centred.
        paint.setTextAlign(align == ALIGN_RIGHT ? Paint.Align.RIGHT
                : align == ALIGN_LEFT ? Paint.Align.LEFT : Paint.Align.CENTER);
        c.drawText(shaped, x, baseline, paint);
        return paint.measureText(shaped);
    }

    static float width(String s, Paint paint) {
        return s == null || s.isEmpty() ? 0 : paint.measureText(RLM + s);
    }

    /**  Truncate character by character and append an ellipsis until the text fits. */
    static String fit(String text, Paint paint, float maxWidth) {
        if (text == null) return "";
        if (width(text, paint) <= maxWidth) return text;
        // The result never drops below one character plus the ellipsis, even when that is still
        // wider than maxWidth.
        var end = text.length();
        while (end > 1 && width(text.substring(0, end) + "…", paint) > maxWidth) end--;
        // trim drops a space left before the ellipsis, so a cut at "abc " gives "abc…".
        return text.substring(0, end).trim() + "…";   }

    static float fitSize(String text, Paint paint, float size, float floor, float maxWidth) {
        paint.setTextSize(size);
        // Steps of 2 can end below floor: size 40 with floor 35 stops at 34. The paint is left at
        // the returned size, and null text keeps the starting size.
        while (size > floor && width(text, paint) > maxWidth) {
            size -= 2;
            paint.setTextSize(size);
        }
        return size;                                  }

    /** Baseline that centres the ink band in a line box {@code lineHeight}×size tall starting at {@code y}. */
    static float baseline(Paint paint, float y, float lineHeight) {
        final var m = paint.getFontMetrics();
        // lineHeight is a multiple of the text size. With size 50, lineHeight 1.2, ascent −46 and
        // descent 12, the box is 60, the ink band 58, and the baseline is y + 1 + 46 = y + 47.
        return y + (lineHeight * paint.getTextSize() - (m.descent - m.ascent)) / 2 - m.ascent;
    }

    /** Advance of one line at this paint, leading included. */
    static float lh(Paint paint) {
        final var m = paint.getFontMetrics();
        // Ascent is negative, so descent − ascent is the full ink height.
        return m.descent - m.ascent + m.leading;
    }

    /** Baseline for a line whose box starts at {@code y}, with half the leading above it. */
    static float top(Paint paint, float y) {
        final var m = paint.getFontMetrics();
        return y + m.leading / 2 - m.ascent;
    }

    /**
     *  Greedy word wrap at paint. Returns at most {@code maxLines}; if text remains, the last line is
     *  extended word by word and fitted with an ellipsis. Words longer than a line are returned on
     *  their own line rather than dropped.
     */
    static List<String> wrap(String text, Paint paint, float maxWidth, int maxLines) {
        final var out = new java.util.ArrayList<String>();
        if (text == null || text.trim().isEmpty()) return out;
        final var words = text.trim().split("\\s+");
        final var line = new StringBuilder();
        int i = 0;
        while (i < words.length) {
            final var candidate = line.length() == 0 ? words[i] : line + " " + words[i];
            // An empty line always takes the next word, even one wider than maxWidth, so every
            // pass either places a word or flushes a line and the loop ends.
            if (width(candidate, paint) <= maxWidth || line.length() == 0) {
                line.setLength(0);
                line.append(candidate);
                i++;
            } else {
                // i is not advanced, so the word that did not fit is tried again on the fresh
                // line.
                out.add(line.toString());
                line.setLength(0);
                if (out.size() == maxLines) break;
            }
        }
        if (line.length() > 0 && out.size() < maxLines) out.add(line.toString());
        /* Anything left over is pulled into the final line and ellipsized, not dropped. */
        if (i < words.length && !out.isEmpty()) {
            final var last = out.size() - 1;
            final var more = new StringBuilder(out.get(last));
            for (; i < words.length; i++) more.append(' ').append(words[i]);
            out.set(last, fit(more.toString(), paint, maxWidth));
        } else if (!out.isEmpty()) {
            final var last = out.size() - 1;
            // Only the last line goes through fit, so an overlong word on an earlier line stays
            // wider than maxWidth.
            out.set(last, fit(out.get(last), paint, maxWidth));
        }
        return out;
    }

    /** Two brass rules fading towards the ends, with a gold diamond floating between them. */
    static void divider(Canvas c, float x0, float x1, float cy, float radius) {
        final var cx = (x0 + x1) / 2;
        /* The rules stop short of the diamond, leaving a gap around it. */
        final var g = radius / 2 + 14f;
        // Alpha rises to 0.6 toward the diamond and fades to 0 at the outer ends. Radius 12 leaves
        // a 20 px gap on each side.
        rule(c, x0, cx - g, cy, 1, Board.BRASS, 0, 0.60f);
        rule(c, cx + g, x1, cy, 1, Board.BRASS, 0.60f, 0);
        // The half pixel centres the diamond on the 1 px rules, which span cy to cy + 1.
        Board.goldDiamond(c, cx, cy + 0.5f, radius, 0);
    }

    /** Horizontal brass gradient: dark ends with a bright band left of centre. */
    static Paint brass(float x0, float x1) {
        return fill(horizontal(x0, x1,
                new int[]{0xFF5A3E16, BRASS, 0xFFFFF1C4, 0xFFB98B3E, 0xFF4A3212},
                new float[]{0f, 0.32f, 0.46f, 0.7f, 1f}));
    }

    /**
     *  Value at time {@code t} of a looping keyframe track of length {@code duration}, smooth-stepped
     *  between neighbouring stops.
     */
    static float keyframes(float t, float duration, float[] stops, float[] values) {
        // Duration 4 and t 5 give p 0.25. Stops run upwards from 0 to 1, and values has one entry
        // per stop.
        final var p = (t % duration) / duration;
        for (var i = 0; i < stops.length - 1; i++) {
            if (p <= stops[i + 1]) {
                final var a = stops[i];
                final var b = stops[i + 1];
                // The 1e-4 floor avoids dividing by zero when two stops coincide; the value then
                // jumps there.
                final var k  = (p - a) / Math.max(1e-4f, b - a);
                final var e  = k * k * (3 - 2 * k); /* smooth-step */
                return values[i] + (values[i + 1] - values[i]) * e;
            }
        }
        // Reached only when p lies past the last stop.
        return values[values.length - 1];
    }

    /**
     *  Text filled with a vertical gradient running from just above the glyph tops to just below the
     *  baseline.
     */
    static float leaf(Canvas c, String s, float x, float baseline, Paint paint, int align, int[] colors,
            float[] stops) {
        final var m     = paint.getFontMetrics();
        final var size  = paint.getTextSize();
        final var underside = baseline + size * 0.10f;
        // With the usual negative ascent, size 100 at baseline 500 spans 414 to 510.
        final var crown = m.ascent > 0 ? baseline - size : baseline - size * 0.86f;
        paint.setShader(new LinearGradient(0, crown, 0, underside, colors, stops, Shader.TileMode.CLAMP));
        final var w = draw(c, s, x, baseline, paint, align);
        // The shader is cleared, but the alignment set by draw stays on the paint.
        paint.setShader(null);
        return w;
    }

    static final int[] GOLD_LEAF   = {0xFFFFF3CF, 0xFFF0CF83, BRASS, 0xFF8E6527};
    static final float[] GOLD_POS   = {0f, 0.40f, 0.66f, 1f};

    static float gold(Canvas c, String s, float x, float baseline, Paint paint, int align) {
        return leaf(c, s, x, baseline, paint, align, GOLD_LEAF, GOLD_POS);
    }

    /** Draw the same text again as a blurred copy in {@code color}, shifted down by {@code dy}. */
    static void glow(Canvas c, String s, float x, float baseline, Paint paint, int align,
            int color, float shadowBlur, float dy) {
        // A copy, so the shader and mask filter changes stay off the caller's paint. Only the
        // blurred copy is drawn; the caller draws the text itself on top.
        final var drop = new Paint(paint);
        drop.setShader(null);
        drop.setColor(color);
        drop.setMaskFilter(blur(shadowBlur));
        draw(c, s, x, baseline + dy, drop, align);
    }

    static final int[] CANDLE_LEAF = {0xFFFFF4D6, 0xFFFFCF80, 0xFFE3984A, 0xFF9C5E22};

    static final int[] MOON_LEAF = {0xFFFFFFFF, MOON, 0xFFA8B5D6, 0xFF6C7AA0};

    static final float[] LEAF_POS = {0f, 0.40f, 0.68f, 1f};

    /**
     *  Gradient at {@code deg} degrees across a {@code w}×{@code h} box (0 runs bottom to top). The
     *  gradient line passes through the box centre and spans {@code |w·sinθ| + |h·cosθ|}, the
     *  projection of the box onto the direction.
     */
    static LinearGradient linear(float x, float y, float w, float h, float deg, int[] colors, float[] stops) {
        final var rad = Math.toRadians(deg);
        final var sin = (float) Math.sin(rad);
        // Negated because canvas y grows downwards. At 0° the line runs from (cx, cy + span/2) up
        // to (cx, cy − span/2); at 90° it runs left to right across w.
        final var cos = (float) -Math.cos(rad);
        // For a 200×100 box at 45°: 200·0.707 + 100·0.707 ≈ 212.
        final var span = Math.abs(w * sin) + Math.abs(h * cos);
        final var cx = x + w / 2;
        final var cy = y + h / 2;
        return new LinearGradient(cx - sin * span / 2, cy - cos * span / 2,
                cx + sin * span / 2, cy + cos * span / 2, colors, stops, Shader.TileMode.CLAMP);
    }

    /** top → bottom */
    static LinearGradient vertical(float y0, float y1, int[] colors, float[] stops) {
        return new LinearGradient(0, y0, 0, y1, colors, stops, Shader.TileMode.CLAMP);
    }

    /** left → right */
    static LinearGradient horizontal(float x0, float x1, int[] colors, float[] stops) {
        return new LinearGradient(x0, 0, x1, 0, colors, stops, Shader.TileMode.CLAMP);
    }

    /**
     *  Radial gradient, optionally elliptical: built as a circle of radius {@code rx} and scaled
     *  vertically by {@code ry/rx} about the centre.
     */
    static RadialGradient ellipse(float cx, float cy, float rx, float ry,
            int[] colors, float[] stops) {
        // Radius is floored at 1 because RadialGradient rejects a radius that is not positive.
        final var shader = new RadialGradient(cx, cy, Math.max(1, rx), colors, stops, Shader.TileMode.CLAMP);
        // Radii within half a pixel of each other are drawn as a plain circle.
        if (Math.abs(rx - ry) > 0.5f) {
            final var matrix = new Matrix();
            // Scaling about the centre keeps the centre fixed; rx 1000, ry 760 squeezes y by 0.76.
            matrix.setScale(1, ry / rx, cx, cy);
            shader.setLocalMatrix(matrix);
        }
        return shader;
    }

    /**
     *  Radial gradient centred at fractional {@code fx},{@code fy} inside a box, reaching the farthest
     *  corner of the box.
     */
    static RadialGradient circleAt(float x, float y, float w, float h, float fx, float fy,
            int[] colors, float[] stops) {
        final var cx = x + w * fx;
        final var cy = y + h * fy;
        // Distance to the farthest edge on each axis: box 100×50 at fx 0.25, fy 0.5 gives dx 75,
        // dy 25, radius ≈ 79.
        final var dx = Math.max(cx - x, x + w - cx);
        final var dy = Math.max(cy - y, y + h - cy);
        return new RadialGradient(cx, cy, (float) Math.hypot(dx, dy), colors, stops, Shader.TileMode.CLAMP);
    }

    /**  Replace the alpha of {@code rgb} with {@code a}, clamped to 0-1. */
    static int alpha(int rgb, float a) {
        // The incoming alpha bits are discarded. alpha(BRASS, 0.6) gives 0x99C99A48.
        return (rgb & 0xFFFFFF) | (Math.round(255 * Math.max(0, Math.min(1, a))) << 24);
    }

    static int rgba(int r, int g, int b, float a) {
        // a is a 0-1 fraction: 0.45 becomes 115.
        return Color.argb(Math.round(255 * a), r, g, b);
    }

    /* === Blur ===
       Blur radius is 0.866×radius − 0.8, at least 0.5. Filters are cached by radius to a tenth. */

    private static final Map<Integer, BlurMaskFilter> BLURS = new HashMap<>();

    static synchronized BlurMaskFilter blur(float radius) {
        // Keyed to a tenth of a pixel, so 14 and 14.04 share a filter. blur(80) uses 68.48 and
        // blur(14) uses 11.32. Radii below about 1.5 hit the 0.5 floor, which keeps the filter
        // radius positive.
        final var key = Math.round(radius * 10);
        var filter = BLURS.get(key);
        if (filter == null) {
            filter = new BlurMaskFilter(Math.max(0.5f, radius * 0.866f - 0.8f), BlurMaskFilter.Blur.NORMAL);
            BLURS.put(key, filter);
        }
        return filter;
    }

    /* === Paint factories === */

    static Paint fill(int color) {
        final var paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        return paint;
    }

    static Paint fill(Shader shader) {
        // Dithering reduces banding in gradient fills.
        final var paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setShader(shader);
        return paint;
    }

    static Paint stroke(int color, float width) {
        final var paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        return paint;
    }

    /** A rounded-rect drop shadow: {@code r} grown by {@code spread} on every side, offset by
     *  {@code dx,dy}, filled in {@code color} and blurred by {@code blurPx} when positive. */
    static void shadow(Canvas c, RectF r, float radius, float dx, float dy, float blurPx,
            float spread, int color) {
        final var paint = fill(color);
        if (blurPx > 0) paint.setMaskFilter(blur(blurPx));
        final var grown = new RectF(r.left - spread + dx, r.top - spread + dy,
                r.right + spread + dx, r.bottom + spread + dy);
        // The corner radius grows with the spread so the grown corners stay concentric with the
        // original.
        c.drawRoundRect(grown, radius + spread, radius + spread, paint);
    }

    /** Shadow cast by an arbitrary filled {@link Path}: an offset, optionally blurred copy of the path
     *  filled in {@code color}. */
    static void shadow(Canvas c, Path path, float dx, float dy, float blurPx, int color) {
        final var paint = fill(color);
        if (blurPx > 0) paint.setMaskFilter(blur(blurPx));
        // The canvas is translated rather than the path, because paths from svg are shared.
        c.save();
        c.translate(dx, dy);
        c.drawPath(path, paint);
        c.restore();
    }

    /**
     *  Shadow that falls inward from the rim: everything outside the rim shifted by {@code dx,dy},
     *  filled and optionally blurred, clipped to the rim.
     */
    static void innerShadow(Canvas c, Path rim, float dx, float dy, float blurPx, int color) {
        final var bounds = new RectF();
        rim.computeBounds(bounds, true);
        final var negative = new Path();
        /* A rect far larger than the rim, minus the rim shifted by (dx,dy): what is left is the ring
           of shadow that should appear on the opposite side. */
        negative.addRect(bounds.left - 400, bounds.top - 400, bounds.right + 400, bounds.bottom + 400,
                Path.Direction.CW);
        final var shifted = new Path(rim);
        shifted.offset(dx, dy);
        negative.op(shifted, Path.Op.DIFFERENCE);

        c.save();
        // Clipped to the unshifted rim so only the inner part of the ring shows.
        c.clipPath(rim);
        final var paint = fill(color);
        if (blurPx > 0) paint.setMaskFilter(blur(blurPx));
        c.drawPath(negative, paint);
        c.restore();
    }

    /* === SVG paths === */

    private static final Map<String, Path> PATHS = new HashMap<>();

    static synchronized Path svg(String d) {
        // Paths are cached by their data string and shared by every caller, so a returned Path
        // must never be offset or transformed. svgPath and shadow move the canvas instead.
        var p = PATHS.get(d);
        if (p == null) {
            p = PathParser.createPathFromPathData(d);
            PATHS.put(d, p);
        }
        return p;
    }

    /**  Paint an SVG path translated to {@code x,y} and scaled by {@code s}. */
    static void svgPath(Canvas c, String d, float x, float y, float s, Paint paint) {
        c.save();
        c.translate(x, y);
        c.scale(s, s);
        c.drawPath(svg(d), paint);
        c.restore();
    }

    /** The four-pointed lozenge, centred ({@code √2/2} half-diagonal). */
    static Path diamondPath(float cx, float cy, float r) {
        // r is the side of the square turned 45°; r 12 puts each point 8.49 px from the centre.
        final var k = r * 0.7071f;
        final var p = new Path();
        p.moveTo(cx, cy - k);
        p.lineTo(cx + k, cy);
        p.lineTo(cx, cy + k);
        p.lineTo(cx - k, cy);
        p.close();
        return p;
    }

    /** Three-stop top-to-bottom gold for {@link #goldDiamond}. */
    static final int[] DIAMOND_GOLD  = {0xFFFFF1C4, 0xFFE3BC6C, 0xFF9A6E2C};

    /**
     *  Gold diamond with a vertical gradient fill and, when {@code ambience} is positive, a blurred
     *  warm bloom behind it.
     */
    static void goldDiamond(Canvas c, float cx, float cy, float r, float ambience) {
        final var k = r * 0.7071f;
        final var path = diamondPath(cx, cy, r);
        if (ambience > 0) {
            // Ambience 1 gives a bloom alpha of 115, spread 6 px past the diamond and blurred by
            // 14.
            final var bloom = fill(rgba(0xF0, 0xC8, 0x78, 0.45f * ambience));
            bloom.setMaskFilter(blur(14));
            c.drawPath(diamondPath(cx, cy, r + 6), bloom);
        }
        c.drawPath(path, fill(vertical(cy - k, cy + k, DIAMOND_GOLD, new float[]{0, 0.5f, 1})));
    }

    /** A stroked diamond, shrunk by the stroke width. */
    static void outlineDiamond(Canvas c, float cx, float cy, float r, int color, float width) {
        c.drawPath(diamondPath(cx, cy, r - width), stroke(color, width));
    }

    static void solidDiamond(Canvas c, float cx, float cy, float r, int color) {
        c.drawPath(diamondPath(cx, cy, r), fill(color));
    }

    /* === Flame === */

    static final String FLAME_OUTER = "M11 2 C5 10 6 20 11 28 C16 20 17 10 11 2 Z";
    static final String FLAME_INNER = "M11 12 C9 16 9.4 21 11 24.5 C12.6 21 13 16 11 12 Z";

    static void flame(Canvas c, float x, float yTop, float size, float ambience) {
        /* Amber bloom about the mid-flame. */
        if (ambience > 0) {
            // The flame path's axis is x = 11, so the flame is centred at x + 11·size.
            // The bloom sits at path y = 17 with radius 15·size, and ambience is its alpha,
            // clamped to 0-1.
            c.drawCircle(x + 11 * size, yTop + 17 * size, 15 * size, fill(alpha(0xFFFFB54A, ambience)));
        }
        svgPath(c, FLAME_OUTER, x, yTop, size, fill(CANDLE));
        svgPath(c, FLAME_INNER, x, yTop, size, fill(0xFFFFF3D6));
    }

    /* === Rules and leaders === */

    /** A horizontal rule from {@code x0} to {@code x1} whose alpha runs from {@code aStart} to {@code aEnd}. */
    static void rule(Canvas c, float x0, float x1, float y, float thickness, int color,
            float aStart, float aEnd) {
        // Null positions spread the colours evenly. The rule grows downward from y.
        c.drawRect(x0, y, x1, y + thickness,
                fill(horizontal(x0, x1, new int[] {alpha(color, aStart), alpha(color, aEnd)}, null)));
    }

    /** A horizontal rule with {@code edgeAlpha} at both ends and {@code midAlpha} in the middle. */
    static void ruleCentered(Canvas c, float x0, float x1, float y, float thickness, int color,
            float edgeAlpha, float midAlpha) {
        c.drawRect(x0, y, x1, y + thickness, fill(horizontal(x0, x1,
                new int[] {alpha(color, edgeAlpha), alpha(color, midAlpha), alpha(color, edgeAlpha)}, null)));
    }

    /**
     *  A dotted leader at height {@code y}: dots every 4 px from {@code x1} back towards {@code x0}.
     */
    static void leader(Canvas c, float x0, float x1, float y, int color) {
        /* Gaps narrower than 6 px carry no leader. */
        if (x1 - x0 < 6) return;
        final var p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        // Dots start 1 px inside x1 and step left; x0 100 and x1 120 give dots at 119, 115, 111,
        // 107 and 103.
        for (float x = x1 - 1; x >= x0 + 1; x -= 4) {
            c.drawCircle(x, y, 1.05f, p);
        }
    }

    /** A word right-aligned at {@code right}, a value left-aligned at {@code left}, and a dotted
     *  leader between them kept {@code gap} px clear of each. */
    static void ledger(Canvas c, float right, float left, float baseline,
            String word, Paint wordPaint, String value, Paint valuePaint, int color, float gap) {
        final var wordWidth  = draw(c, word, right, baseline, wordPaint, ALIGN_RIGHT);
        final var valueWidth = draw(c, value, left, baseline, valuePaint, ALIGN_LEFT);
        // The leader runs from the value's right edge to the word's left edge, 8 px above the
        // baseline. Empty text measures 0, so the leader reaches its anchor.
        leader(c, valueWidth + left + gap, right - wordWidth - gap, baseline - 8, color);
    }

    /* === The wall === */

    /** Parameters for {@link #wall}. */
    static final class Wall {
        /**  Centre of the lit field, as fractions of the board width and height. */
        float glowX = 0.5f, glowY = 0.5f;
        /**  Radii of the lit field, in board px. */
        float glowRx = 1000, glowRy = 760;
        /**  The lit field: three ellipse stops, centre → middle → edge. */
        int[] base = {0xFF2B2219, 0xFF1C1712, 0xFF110E0B};
        float[] basePos = {0, 0.52f, 1f};

        /** Alpha of the mottling noise layer. */
        float mottle = 0.12f;

        /** Strength of the ashlar joints; scales both joint and bevel alpha. */
        float ashlar = 0.8f;
        /** Bevel highlight colour and alpha, scaled by {@link #ashlar}. */
        int bevel = 0xFFFFE9C8;
        float bevelAlpha = 0.035f;
        /** Joint shadow alpha, scaled by {@link #ashlar}. */
        float jointAlpha = 0.42f;

        /** Strength of the grain overlay. */
        float grain = 0.05f;

        /** Vignette centre (fraction of board height), where its fade starts, and its edge alpha. */
        float vignetteY = 0.5f, vignetteStart = 0.55f, vignette = 0.60f;

        final java.util.List<float[]> spills = new java.util.ArrayList<>();

        Wall glow(float glowX, float glowY, float glowRx, float glowRy, int c0, int c1, int c2, float p1) {
            this.glowX = glowX; this.glowY = glowY; this.glowRx = glowRx; this.glowRy = glowRy;
            this.base = new int[] {c0, c1, c2};
            this.basePos = new float[] {0, p1, 1};
            return this;
        }

        /** A radial pool of {@code color} centred at ({@code x},{@code y}) in board px with radii
         *  {@code rx}×{@code ry}, fading from alpha {@code a} to nothing. */
        Wall spill(float x, float y, float rx, float ry, int color, float a) {
            spills.add(new float[] {x, y, rx, ry, color, a});
            return this;
        }
    }

    static void wall(Canvas c, Wall w) {
        final var board = new RectF(0, 0, W, H);

        /* 1. The lit field. */
        c.drawRect(board, fill(ellipse(w.glowX * W, w.glowY * H, w.glowRx, w.glowRy, w.base, w.basePos)));

        if (w.mottle > 0) {
            // The 480×270 layer is a quarter of the board in each direction and is stretched 4×
            // with filtering. It is cached as "mottle", so its parameters take effect only on the
            // first call.
            drawStretched(c, noiseLayer("mottle", 480, 270, 42, 19, 4, 11, 0xDBBD94, 1.5f, -0.66f), board, w.mottle);
        }

        /* 2. Ashlar. */
        if (w.ashlar > 0) {
            // Defaults give 0.42 × 0.8 = 0.336, alpha 86.
            final var joint = stroke(alpha(0x000000, w.jointAlpha * w.ashlar), 2);
            final var bevel = stroke(alpha(w.bevel, w.bevelAlpha * w.ashlar), 1);
            // 640×240 tiles give 3 columns and 5 rows, the last row running past the bottom. The
            // bevel is offset 3.5 px from each joint line.
            for (var y = 0f; y < H; y += 240) {
                for (var x = 0f; x < W; x += 640) {
                    ashlarTile(c, x, y, joint, 1f);
                    ashlarTile(c, x, y, bevel, 3.5f);
                }
            }
        }

        if (w.grain > 0) {
            c.drawRect(board, grainPaint(w.grain));
        }

        /* 3. Spills of light on the wall. */
        for (final var s : w.spills) {
            final var color = (int) s[4];
            // The oval's bounds equal the gradient radii, so its transparent edge meets the oval's
            // edge.
            c.drawOval(new RectF(s[0] - s[2], s[1] - s[3], s[0] + s[2], s[1] + s[3]),
                    fill(ellipse(s[0], s[1], s[2], s[3], new int[] {alpha(color, s[5]), alpha(color, 0)}, null)));
        }

        /* 4. The vignette. */
        c.drawRect(board, fill(ellipse(W / 2f, w.vignetteY * H, W * 0.75f, H * 0.75f,
                new int[] {0, 0, alpha(0x000000, w.vignette)}, new float[] {0, w.vignetteStart, 1})));
    }

    /** One 640×240 ashlar tile: two course lines, posts at x=0 and x=410 in the upper course and at
     *  x=220 and x=520 in the lower, all shifted by {@code shift}. */
    private static void ashlarTile(Canvas c, float ox, float oy, Paint stroke, float shift) {
        final var w = 640f;
        c.drawLine(ox,         oy +     shift, ox + w,     oy +     shift, stroke);
        c.drawLine(ox,         oy + 120 + shift, ox + w,     oy + 120 + shift, stroke);
        c.drawLine(ox + shift, oy,             ox + shift, oy + 120,     stroke);
        c.drawLine(ox + 410 + shift, oy,             ox + 410 + shift, oy + 120, stroke);
        c.drawLine(ox + 220 + shift, oy + 120,           ox + 220 + shift, oy + 240, stroke);
        c.drawLine(ox + 520 + shift, oy + 120,           ox + 520 + shift, oy + 240, stroke);
    }

    /**  A round-topped arch as a closed path: a semicircular crown of diameter {@code w}, plumb sides
     *  and base corners rounded by {@code r}. */
    static Path archPath(float x, float y, float w, float h, float r) {
        final var p = new Path();
        final var rim = y + h;
        // Sides run downward only while h ≥ w/2 + r. For w 400, h 600, r 6, the crown's centre
        // line is y + 200 and the sides run down to y + 594.
        p.moveTo(x, rim - r);
        p.lineTo(x, (y + w / 2));
        final var right = x + w;
        // Android sweeps clockwise from +x, so 180° through 270° to 360° passes over the top of
        // the crown.
        p.arcTo(new RectF(x, y, right, y + w), 180, 180, false);
        p.lineTo(right, rim - r);
        // Control points at the corners round each base corner over r px.
        p.quadTo(right, rim,     right - r, rim);
        p.lineTo(x + r,     rim);
        p.quadTo(x,         rim, x,         rim - r);
        p.close();
        return p;
    }

    /** An arched window: framed opening with drop shadow and optional glow, keystone, the scene drawn
     *  inside the inset glass, and a sill.
     *
     *  @return the bottom of the sill */
    static float archWindow(Canvas c, float x, float y, float w, float h, int[] frame, int keystoneTop,
            int keystoneBottom, int foot0, int foot1, int foot2, int candle, float warm, Scene scene) {
        final var path = archPath(x, y, w, h, 6);

        /* Shadow from the wall. */
        shadow(c, path, 0, 44, 80, rgba(0, 0, 0, 0.55f));

        /* Coloured glow around the frame. */
        if (warm > 0) {
            shadow(c, path, 0, 0, 160, alpha(candle, warm));
        }

        final var rim = y + h;
        // LinearGradient needs as many colours as positions, so frame must hold exactly three.
        c.drawPath(path, fill(vertical(y, rim, frame, new float[] {0, 0.55f, 1})));

        /* A light line along the top and a dark band along the bottom of the frame. */
        c.save();
        c.clipPath(path);
        final var right = x + w;
        c.drawRect(x, y, right, y + 1.5f, fill(rgba(0xFF, 0xEC, 0xC8, 0.12f)));
        // The sill starts here too, overlapping the frame's bottom 2 px.
        final var sillTop = rim - 2f;
        c.drawRect(x, sillTop, right, rim, fill(rgba(0, 0, 0, 0.40f)));
        c.restore();

        // Shifting the rim down by 1 px with no blur leaves a 1 px light line along the inside of
        // the arch's top edge.
        innerShadow(c, path, 0, 1, 0, rgba(0xFF, 0xEC, 0xC8, 0.10f));

        /* Keystone: a trapezoid 48 wide at the top, 40 tall, straddling the crown. */
        final var key = x + w / 2 - 24;
        final var top = y - 8;
        final var keystone = new Path();
        keystone.moveTo(key,       top);
        keystone.lineTo(key + 48,  top);
        final var keyBottom = top + 40;
        keystone.lineTo(key + 38.4f, keyBottom);
        keystone.lineTo(key + 9.6f,  keyBottom);
        keystone.close();
        c.drawPath(keystone, fill(vertical(top, keyBottom, new int[] {keystoneTop, keystoneBottom}, null)));

        /* The glass, inset 20 px inside the frame. */
        final var gx = x + 20;
        final var gy = y + 20;
        final var gw = w - 40;
        final var gh = h - 40;
        final var glass = archPath(gx, gy, gw, gh, 2);
        c.save();
        c.clipPath(glass);
        // The scene draws in local coordinates 0..gw × 0..gh, clipped to the glass arch.
        c.translate(gx, gy);
        scene.draw(c, gw, gh);
        c.restore();

        // Drawn after the scene so the edge darkening lies over it.
        reveal(c, glass);

        /* The sill. */
        final var sx = x - 24;
        // The sill overhangs the frame by 24 px on each side and is 22 px tall; the returned
        // bottom is y + h + 20.
        final var sillRight = sx + (w + 48);
        final var sillBottom = sillTop + 22;
        final var sill = new RectF(sx, sillTop, sillRight, sillBottom);
        shadow(c, sill, 3, 0, 16, 26, 0, rgba(0, 0, 0, 0.50f));
        c.drawRoundRect(sill, 3, 3,
                fill(vertical(sillTop, sillBottom, new int[] {foot0, foot1, foot2}, new float[] {0, 0.45f, 1})));
        c.drawRect(sx + 2, sillTop, sillRight - 2, sillTop + 1, fill(rgba(0xFF, 0xEC, 0xC8, 0.16f)));
        return sillBottom;
    }

    /**
     *  Darkens the edges of the glass so the opening reads deep: a dark stroke along the rim clipped
     *  to the inside, then three inner shadows (right, left, top).
     */
    static void reveal(Canvas c, Path glass) {
        final var edge = stroke(rgba(0, 0, 0, 0.50f), 4);
        c.save();
        c.clipPath(glass);
        // The 4 px stroke straddles the path; the clip keeps only its inner 2 px.
        c.drawPath(glass, edge);
        c.restore();

        // Shifting the rim right by 12 px leaves a 12 px band along the left inside edge in
        // shadow; the −2 px shift darkens the right edge and the 14 px downward shift darkens the
        // top.
        innerShadow(c, glass, 12,  0,  30, rgba(0, 0, 0, 0.50f));
        innerShadow(c, glass, -2,  0,  26, rgba(0, 0, 0, 0.40f));
        innerShadow(c, glass, 0,   14, 36, rgba(0, 0, 0, 0.55f));
    }

    /** A 256×256 tile of grey noise with a fixed seed, built once. */
    private static Bitmap grain;
    static synchronized Bitmap grain() {
        if (grain == null) {
            final var px = new int[256 * 256];
            // A fixed seed gives the same opaque grey tile every run; strength comes from the
            // paint alpha, 0.05 giving 13.
            final var rng = new Random(4);
            for (var i = 0; i < px.length; i++) {
                final var v = rng.nextInt(256);
                px[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
            }
            grain = Bitmap.createBitmap(px, 256, 256, Bitmap.Config.ARGB_8888);
        }
        return grain;
    }

    static Paint grainPaint(float strength) {
        final var paint = new Paint();
        paint.setShader(new BitmapShader(grain(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        paint.setAlpha(Math.round(255 * strength));
        return paint;
    }

    /**
     *  Fractal value noise over a {@code w}×{@code h} grid: {@code octaves} layers of smoothly
     *  interpolated lattice noise, each at half the cell size and half the amplitude of the last.
     *  {@code seed} makes it deterministic.
     *
     *  @return values normalised to 0-1 by the field's own min and max
     */
    static float[] fractal(int w, int h, float cellW, float cellH, int octaves, long seed) {
        final var out = new float[w * h];
        final var rng = new Random(seed);
        float amplitude = 1;
        for (var o = 0; o < octaves; o++) {
            // The +2 keeps the x0 + 1 and y0 + 1 lattice reads in bounds: x0 is at most
            // ceil(w/cellW), so x0 + 1 is below lw.
            final int lw = (int) Math.ceil(w / cellW) + 2;
            final int lh = (int) Math.ceil(h / cellH) + 2;
            final var lattice = new float[lw * lh];
            // One random stream runs through all octaves, so the same seed and parameters always
            // give the same field.
            for (var i = 0; i < lattice.length; i++) lattice[i] = rng.nextFloat();

            for (var y = 0; y < h; y++) {
                final var fy = y / cellH;
                final var y0 = (int) fy;
                final var ty = fy - y0;
                final var sy = ty * ty * (3 - 2 * ty);          /* smoothstep */
                for (var x = 0; x < w; x++) {
                    final var fx = x / cellW;
                    final var x0 = (int) fx;
                    final var tx = fx - x0;
                    final var sx  = tx * tx * (3 - 2 * tx);
                    final var a = lattice[y0 * lw + x0];
                    final var b = lattice[y0 * lw + x0 + 1];
                    final var c = lattice[(y0 + 1) * lw + x0];
                    final var d = lattice[(y0 + 1) * lw + x0 + 1];
                    final var v = a + (b - a) * sx + ((c + (d - c) * sx) - (a + (b - a) * sx)) * sy;
                    out[y * w + x] += v * amplitude;
                }
            }
            amplitude *= 0.5f;       /* persistence */
            // Cells halve down to a 1 px floor. The wall's 42×19 cells over 4 octaves weigh 1,
            // 0.5, 0.25 and 0.125.
            cellW = Math.max(1, cellW / 2);
            cellH = Math.max(1, cellH / 2);
        }
        /* Stretch the field's own extremes to 0-1. */
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (final var v : out) { if (v < lo) lo = v; if (v > hi) hi = v; }
        final var mid = (lo + hi) / 2;
        // On a flat field half is floored at 1e-4 and every value comes out 0.5 instead of
        // dividing by zero.
        final var half = Math.max(1e-4f, (hi - lo) / 2);
        // Maps the field's minimum to 0 and its maximum to 1.
        for (var i = 0; i < out.length; i++) out[i] = 0.5f + 0.5f * (out[i] - mid) / half;
        return out;
    }

    private static final Map<String, Bitmap> NOISE = new HashMap<>();

    /**
     *  A cached fractal layer in {@code color}'s RGB whose alpha is the noise value times {@code amp}
     *  plus {@code floor}, clamped to 0-1. Cached under {@code key}.
     */
    static synchronized Bitmap noiseLayer(String key, int w, int h, float cellW, float cellH, int octaves,
            long seed, int color, float amp, float floor) {
        var bmp = NOISE.get(key);
        if (bmp != null) return bmp;
        // The cache is keyed by name only, so a later call with the same key but other sizes or
        // parameters gets the first bitmap back.
        final var field = fractal(w, h, cellW, cellH, octaves, seed);
        final var px    = new int[field.length];
        final int rgb = color & 0x00FFFFFF;
        for (var i = 0; i < px.length; i++) {
            // For the wall's mottle (amp 1.5, floor −0.66), alpha stays 0 until the noise passes
            // 0.44 and reaches 0.84 at noise 1.
            final var a = Math.max(0, Math.min(1, field[i] * amp + floor));
            px[i] = (Math.round(255 * a) << 24) | rgb;
        }
        bmp = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        NOISE.put(key, bmp);
        return bmp;
    }

    static void drawStretched(Canvas c, Bitmap bmp, RectF dst, float alpha) {
        final var paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setAlpha(Math.round(255 * alpha));
        // A null source rect scales the whole bitmap into dst.
        c.drawBitmap(bmp, null, dst, paint);
    }

    /** A repeating 4×1 stripe texture: faint light and dark columns for a brushed-metal look. */
    static synchronized Shader brushed() {
        // Shares the NOISE map with noiseLayer, so "brushed" must not be used as a noiseLayer key.
        var bmp = NOISE.get("brushed");
        if (bmp == null) {
            final var px = new int[] {
                    rgba(0xFF, 0xFF, 0xFF, 0.045f), rgba(0xFF, 0xFF, 0xFF, 0.022f),
                    rgba(0x00, 0x00, 0x00, 0.045f), rgba(0x00, 0x00, 0x00, 0.022f),
            };
            bmp = Bitmap.createBitmap(px, 4, 1, Bitmap.Config.ARGB_8888);
            NOISE.put("brushed", bmp);
        }
        return new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    /* === Dates and times === */

    /** Weekday, day of month, month and year in Hebrew. */
    static String gregorian(Calendar calendar) {
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so WEEKDAYS[0] is unused. MONTH runs 0 to 11, matching
        // the twelve entries.
        return WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK)] + ", " + calendar.get(Calendar.DAY_OF_MONTH) + " "
                + MONTHS[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR);
    }

    /** "In N minutes" in Hebrew; minutes are shown beside the hours only below three hours. */
    static String inTime(int minutes) {
        // Zero and negative values share one string, and exactly one minute has its own form.
        if (minutes <= 0) return "\u05e2\u05db\u05e9\u05d9\u05d5";
        if (minutes == 1) return "\u05d1\u05e2\u05d5\u05d3 \u05d3\u05e7\u05d4";
        if (minutes < 60) return "\u05d1\u05e2\u05d5\u05d3 " + minutes + " \u05d3\u05e7\u05d5\u05ea";
        final var hours = minutes / 60;
        final var rest = minutes % 60;
        final String h;
        if (hours == 1) {
            h = "\u05e9\u05e2\u05d4";
        } else if (hours == 2) {
            h = "\u05e9\u05e2\u05ea\u05d9\u05d9\u05dd";
        } else {
            h = hours + " \u05e9\u05e2\u05d5\u05ea";
        }
        // 150 gives hours 2, rest 30 with minutes shown; 200 gives hours only; 120 has rest 0 and
        // shows hours only.
        if (hours < 3 && rest != 0) {
            return "\u05d1\u05e2\u05d5\u05d3 " + h + " \u05d5\u05be" + rest + " \u05d3\u05e7\u05f3";
        }
        return "\u05d1\u05e2\u05d5\u05d3 " + h;
    }

    /** Draws the view seen through an arch window into a {@code w}×{@code h} box at the origin. */
    interface Scene {
        void draw(Canvas c, float w, float h);
    }
}
