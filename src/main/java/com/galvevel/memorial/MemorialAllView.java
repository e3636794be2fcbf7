/*
 * Draws the all-plaques board in two passes: drawContent paints the header, legend, gold frame and
 * every plaque face and text, while drawLive, given a time, burns a flame over each plaque's
 * candle. setModel runs layout, which gives the model one slot rectangle per plaque, filled right
 * to left and centred vertically. It invalidates the static layer only when the model's key
 * changes. A plaque's state (plain, this week or today) selects its face colours, rim brightness,
 * text weight and flame size throughout.
 */
package com.galvevel.memorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

/**
 * The memorial board showing every plaque in a grid, one page per showing.
 * This week's anniversaries are lit and today's glow.
 *
 * Pure Canvas, no XML.
 */
final class MemorialAllView extends BoardView {

    static final int PLAIN = 0;
    static final int WEEK = 1;
    static final int TODAY = 2;

    static final int COLS = 3;
    static final int ROWS = 7;
    /**
     * 21 plaques per page; the fragment divides the member list by this to count pages.
     */
    static final int PER_PAGE = COLS * ROWS;
    /**
     * Above 12 pages the header drops the page diamonds and keeps only the text label.
     */
    private static final int MAX_DIAMONDS = 12;

    private static final float COL_GAP = 18f;
    private static final float ROW_GAP = 8f;

    private static final float NAME_SIZE = 37f;
    private static final float DATE_SIZE = 29f;

    /** The board's frame; the header sits above it. */
    private static final RectF FRAME = new RectF(96f, 263f, 1824f, 962f);
    private static final float PAD = 10f;

    /** The grid area inside the frame. */
    private static final float GX0 = FRAME.left + PAD + 26f;
    private static final float GX1 = FRAME.right - PAD - 26f;
    private static final float GY0 = FRAME.top + PAD + 26f;
    private static final float GY1 = FRAME.bottom - PAD - 26f;

    /**
     * Seven rows fill the grid area's height; K scales the plaque metrics
     * against a ten-row reference.
     */
    private static final float RH =
            (GY1 - GY0 - ROW_GAP * (ROWS - 1)) / ROWS;
    /**
     * The grid area runs from 132 to 1788 across and 299 to 926 down. So RH = (627 − 48) / 7 ≈
     * 82.7, and K ≈ 82.7 / 55.5 ≈ 1.49.
     */
    private static final float K = RH / ((GY1 - GY0 - 72f) / 10f);

    private Model model = new Model();
    private String key = "";

    MemorialAllView(Context context) { super(context); }

    void setModel(Model model) {
        // Slots are filled before the model is published, since drawBoard and drawLive index
        // plaques by slot. An identical rebuild on the minute tick yields the same key and causes
        // no static redraw.
        layout(model);
        this.model = model;
        String fresh = model.key();
        if (!fresh.equals(key)) { key = fresh; invalidateStatic(); }
    }

    @Override
    protected Board.Wall wall() {
        return new Board.Wall().glow(0.5f, 0.55f, 1100f, 760f,
                0xFF261D16, 0xFF1A1511, 0xFF0F0C0A, 0.55f);
    }

    @Override
    protected void drawContent(Canvas c) {
        drawHeader(c);
        drawBoard(c);
    }

    private void drawHeader(Canvas c) {
        Paint title = Board.serif(900, 72f, Board.INK);
        float t = Board.baseline(title, 162f, 1.1f);
        Board.gold(c, "לוח הזיכרון", 1824f, t, title, Board.ALIGN_RIGHT);
        sheen("לוח הזיכרון", 1824f, t, title, Board.ALIGN_RIGHT);

        Paint legend = Board.sans(300, 26f, Board.MUTED);
        float c1 = centre(legend, 212.2f);
        float x = 96f;

        if (model.pages > 1) {
            if (model.pages <= MAX_DIAMONDS) {
                // Diamonds run from the last page on the left to the first on the right, 23 apart.
                // The current page's diamond is gold and larger.
                for (int i = model.pages - 1; i >= 0; i--) {
                    if (i == model.page) {
                        Board.goldDiamond(c, x + 7.5f, 212.2f, 11f, 0f);
                    } else {
                        Board.outlineDiamond(c, x + 7.5f, 212.2f, 8f, Board.OUTLINE, 1.5f);
                    }
                    x += 23f;
                }
                x += 6f;
            }
            // x advances by what Board.draw returns plus a 40 gap, then the thin gold divider
            // follows.
            x += Board.draw(c, "עמוד " + (model.page + 1) + " מתוך "
                    + model.pages, x, c1, legend, Board.ALIGN_LEFT) + 40f;
            c.drawRect(x, 195.2f, x + 1f, 229.2f,
                    Board.fill(Board.rgba(0xc9, 0x9a, 0x48, 0.4f)));
            x += 41f;
        }

        // The colour legend is drawn on every page, after the page block when there are several
        // pages.
        x += Board.draw(c, "השבוע", x, c1, legend, Board.ALIGN_LEFT) + 12f;
        swatch(c, x, 212.2f, WEEK);
        x += 34f + 40f;
        x += Board.draw(c, "יום השנה היום", x, c1, legend, Board.ALIGN_LEFT) + 12f;
        swatch(c, x, 212.2f, TODAY);
    }

    private static void swatch(Canvas c, float x, float cy, int state) {
        RectF b = new RectF(x, cy - 9f, x + 34f, cy + 9f);
        if (state == TODAY) {
            Paint ghost = Board.fill(Board.rgba(0xff, 0xb4, 0x50, 0.45f));
            ghost.setMaskFilter(Board.blur(14f));
            c.drawRoundRect(new RectF(b.left - 3f, b.top - 3f, b.right + 3f,
                    b.bottom + 3f), 5f, 5f, ghost);
        }
        // The swatches reuse the today and week plaque face gradients so the legend matches the
        // plaques.
        int[] color = state == TODAY
                ? new int[]{0xFFFBE2A2, 0xFFD8AE5E, 0xFFEDC77A, 0xFFA57A36}
                : new int[]{0xFFE4C47F, 0xFFBB9049, 0xFFD3AB61, 0xFF8A6730};
        c.drawRoundRect(b, 3f, 3f, Board.fill(Board.linear(b.left, b.top, b.width(),
                b.height(), 172f, color, new float[]{0f, 0.4f, 0.6f, 1f})));
        c.drawRoundRect(b, 3f, 3f, Board.stroke(
                Board.rgba(0xff, 0xf0, 0xc8, 0.6f), 1f));
    }

    /** The candle stands near the plaque's right edge. */
    private static float candleX(RectF r, float k) {
        // drawLive places the flame at this same x, so niche and flame stay aligned.
        return r.right - 30f * k;
    }

    /** Top of the wick, measured up from the plaque's bottom edge. */
    private static float wickTop(RectF r, float k) {
        // This matches niche's wick tip. With bottom = r.bottom − 5, the rim is 4 K up, the holder
        // top 15 K above that and the wick 3.5 K more, 22.5 K in all. Changing one means changing
        // the other.
        return r.bottom - 5f - 22.5f * k;
    }

    /**
     * A candle in its dark arched niche.
     */
    static void niche(Canvas c, float cx, float top, float bottom, float k) {
        float w = 30f * k, h = bottom - top, r = 3f * k;
        float l = cx - w / 2f;

        Path shape = Board.archPath(l, top, w, h, r);
        c.drawPath(shape, Board.fill(Board.vertical(top, bottom,
                new int[]{0xFF140D07, 0xFF2A1B0F, 0xFF3A2615},
                new float[]{0f, 0.6f, 1f})));
        Board.innerShadow(c, shape, 0f, r, 6f * k,
                Board.rgba(0, 0, 0, 0.80f));
        c.drawPath(shape, Board.stroke(Board.rgba(0xff, 0xec, 0xbe, 0.45f), 1f));

        float sw = 7f * k;
        float rim = bottom - 4f * k;

        // The holder stands half the niche width tall, 15 K.
        float holder = rim - w / 2f;
        c.drawOval(new RectF(cx - 8f * k, rim - r, cx + 8f * k, rim + r),
                Board.fill(Board.rgba(0x28, 0x18, 0x06, 0.45f)));
        c.drawRect(cx - 3.5f * k, holder, cx + 3.5f * k, rim,
                Board.fill(Board.horizontal(cx - 3.5f * k, cx + 3.5f * k,
                        new int[]{0xFFD9C9AC, 0xFFFFF6E4, 0xFFCDBB9C},
                        new float[]{0f, 0.45f, 1f})));
        c.drawOval(new RectF(cx - 3.5f * k, holder - 1.2f * k, cx + 3.5f * k,
                holder + 1.2f * k), Board.fill(0xFFFFF4DC));
        c.drawRoundRect(new RectF(cx - sw, rim - r, cx + sw, rim + 2f * k),
                2f * k, 2f * k, Board.fill(Board.horizontal(cx - sw, cx + sw,
                        new int[]{0xFF5A3E16, 0xFFE3BC6C, 0xFF8E6527},
                        new float[]{0f, 0.45f, 1f})));

        // The wick.
        Paint wick = Board.stroke(0xFF2A1F12, 1.4f * k);
        wick.setStrokeCap(Paint.Cap.ROUND);
        c.drawLine(cx, holder, cx, holder - 3.5f * k, wick);
    }

    private static void layout(Model model) {
        int n = Math.min(PER_PAGE, model.plaques.size());
        // Rows needed for this page, rounded up: 5 plaques need 2 rows.
        int rows = (n + COLS - 1) / COLS;

        float w = (GX1 - GX0 - COL_GAP * (COLS - 1)) / COLS;
        float blockH = rows * RH + ROW_GAP * Math.max(0, rows - 1);
        // Centring the block puts a short last page mid-grid. For 2 rows blockH ≈ 2 × 82.7 + 8 ≈
        // 173.4, so y0 ≈ 612.5 − 86.7 ≈ 525.8.
        float y0 = (GY0 + GY1) / 2f - blockH / 2f;

        RectF[] slots = new RectF[n];
        for (int i = 0; i < n; i++) {
            int row = i / COLS, col = i % COLS;
            // Columns count from the right edge, so slot 0 is top right and slots fill right to
            // left, then down. Each column is (1656 − 36) / 3 = 540 wide.
            float right = GX1 - col * (w + COL_GAP);
            float top = y0 + row * (RH + ROW_GAP);
            slots[i] = new RectF(right - w, top, right, top + RH);
        }
        model.slots = slots;
    }

    private void drawBoard(Canvas c) {
        RectF f = FRAME;
        Board.shadow(c, f, 10f, 0f, 34f, 70f, 0f, Board.rgba(0, 0, 0, 0.60f));
        c.drawRoundRect(new RectF(f.left - 1f, f.top - 1f, f.right + 1f, f.bottom + 1f),
                11f, 11f, Board.fill(Board.rgba(0, 0, 0, 0.60f)));
        c.drawRoundRect(f, 10f, 10f, Board.fill(Board.linear(f.left, f.top, f.width(),
                f.height(), 135f,
                new int[]{0xFFF2D58E, 0xFFB8893C, 0xFFE3BF72, 0xFF8E6527, 0xFFD9B46A},
                new float[]{0f, 0.28f, 0.52f, 0.78f, 1f})));

        RectF inside = new RectF(f.left + PAD, f.top + PAD, f.right - PAD, f.bottom - PAD);
        c.drawRoundRect(inside, 4f, 4f, Board.fill(Board.vertical(inside.top,
                inside.bottom, new int[]{0xFF3B2518, 0xFF2B1A10, 0xFF24150C},
                new float[]{0f, 0.6f, 1f})));
        // A horizontal stripe pattern that repeats every 17 pixels, with stops at 3, 7 and 11
        // pixels.
        c.drawRoundRect(inside, 4f, 4f, Board.fill(new LinearGradient(0f, 0f, 17f, 0f,
                new int[]{0x00000000, Board.rgba(0, 0, 0, 0.14f), 0x00000000,
                        Board.rgba(0xff, 0xdc, 0xb4, 0.035f), 0x00000000},
                new float[]{0f, 0.1764706f, 0.4117647f, 0.64705884f, 1f}, Shader.TileMode.REPEAT)));
        Path wellPath = new Path();
        wellPath.addRoundRect(inside, 4f, 4f, Path.Direction.CW);
        Board.innerShadow(c, wellPath, 0f, 14f, 34f,
                Board.rgba(0, 0, 0, 0.55f));
        c.drawRoundRect(new RectF(inside.left + 0.5f, inside.top + 0.5f,
                inside.right - 0.5f, inside.bottom - 0.5f), 4f, 4f,
                Board.stroke(Board.rgba(0, 0, 0, 0.70f), 1f));

        Model m = model;
        // slots.length never exceeds plaques.size(), because layout caps it at the plaque count.
        for (int i = 0; i < m.slots.length; i++) {
            plaque(c, m.slots[i], m.plaques.get(i));
        }
    }

    private static void plaque(Canvas c, RectF r, Plaque p) {
        float light;

        // Today's plaque gets a blurred glow and bright border in place of a drop shadow. light
        // sets the rim stroke's alpha, rising from plain to week to today.
        if (p.state == TODAY) {
            Paint ghost = Board.fill(Board.rgba(0xff, 0xb4, 0x50, 0.38f));
            ghost.setMaskFilter(Board.blur(30f));
            c.drawRoundRect(new RectF(r.left - 6f, r.top - 6f, r.right + 6f, r.bottom + 6f),
                    8f, 8f, ghost);
            c.drawRoundRect(new RectF(r.left - 2f, r.top - 2f, r.right + 2f, r.bottom + 2f),
                    6f, 6f, Board.fill(Board.rgba(0xff, 0xd2, 0x82, 0.9f)));
            light = 0.7f;
        } else {
            Board.shadow(c, r, 4f, 0f, 6f, 12f, 0f, Board.rgba(0, 0, 0, 0.45f));
            light = p.state == WEEK ? 0.5f : 0.35f;
        }

        int[] face = p.state == TODAY
                ? new int[]{0xFFFBE2A2, 0xFFD8AE5E, 0xFFEDC77A, 0xFFA57A36}
                : p.state == WEEK
                ? new int[]{0xFFE4C47F, 0xFFBB9049, 0xFFD3AB61, 0xFF8A6730}
                : new int[]{0xFFC8A766, 0xFF9E7A3E, 0xFFB48F4E, 0xFF6E5226};
        c.drawRoundRect(r, 4f, 4f, Board.fill(Board.linear(r.left, r.top, r.width(),
                r.height(), 172f, face,
                new float[]{0f, p.state == TODAY ? 0.4f : 0.38f, 0.6f, 1f})));

        Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
        sheen.setShader(Board.brushed());
        c.drawRoundRect(r, 4f, 4f, sheen);
        c.drawRoundRect(new RectF(r.left + 0.5f, r.top + 0.5f, r.right - 0.5f, r.bottom - 0.5f),
                4f, 4f, Board.stroke(Board.rgba(0xff, 0xf0, 0xc8, light), 1f));

        float cy = r.centerY();
        niche(c, candleX(r, K), r.top + 5f, r.bottom - 5f, K);

        // 60 K is kept clear on the right for the candle. The name gets the width left between the
        // date and that limit, less a 20.35 gap, and fitSize is given NAME_SIZE and 0.76 of it as
        // bounds.
        float maxX = r.right - 60f * K;
        int nameColor = p.state == TODAY ? 0xFF2A1B08
                : p.state == WEEK ? 0xFF2E1F0B
                : 0xFF24180A;
        int dateColor = p.state == TODAY ? 0xFF3A2810
                : p.state == WEEK ? 0xFF3E2D12
                : 0xFF2E2210;
        Paint dp = Board.sans(p.state == TODAY ? 700 : 500, DATE_SIZE, dateColor);
        // On the anniversary itself the date gives way to a fixed word, set bolder.
        String hd = p.state == TODAY ? "היום" : p.date;
        float hw = Board.width(hd, dp);
        Paint np = Board.serif(700, NAME_SIZE, nameColor);

        float nx = r.left + 27.75f;
        // On a 540-wide plaque, maxX sits about 89.4 in from the right and nx 27.75 in from the
        // left. That leaves about 422.9 before the date width and the gap come off.
        float avail = maxX - nx - hw - 20.35f;

        Board.fitSize(p.name, np, NAME_SIZE, NAME_SIZE * 0.76f, avail);

        // Ink alpha rises with the state, and the date is drawn 0.05 fainter than the name.
        float inkAlpha = p.state == TODAY ? 0.60f : p.state == WEEK ? 0.55f : 0.40f;
        MemorialView.engraved(c, Board.fit(p.name, np, avail),
                maxX, centre(np, cy), np, Board.ALIGN_RIGHT, inkAlpha);
        MemorialView.engraved(c, hd, nx, centre(dp, cy), dp, Board.ALIGN_LEFT,
                inkAlpha - 0.05f);
    }

    @Override
    protected void drawLive(Canvas c, float t) {
        float lit = shownSeconds();
        Model m = model;
        for (int i = 0; i < m.slots.length; i++) {
            RectF r = m.slots[i];
            int state = m.plaques.get(i).state;
            // Flame height and liveliness grow with the state. Each slot's lit time is offset by
            // 0.7 plus 0.06 per slot, so slot 0 gets 0.7 and slot 20 gets 1.9, staggering the
            // candles.
            float h = state == TODAY ? 44f : state == WEEK ? 30f : 24f;
            float alive = state == TODAY ? 0.8f : state == WEEK ? 0.62f : 0.5f;
            Flame.burn(c, candleX(r, K), wickTop(r, K), 15.6f * K, h * K,
                    alive, lit - (0.7f + i * 0.06f), t, i);
        }
    }

    /** Content in slot order; a change of its key redraws the static layer. */
    static final class Model {
        int page;
        int pages;
        final List<Plaque> plaques = new ArrayList<>();
        RectF[] slots = new RectF[0];

        String key() {
            // The key holds the page numbers and each plaque's name, date and state in slot order.
            // Slots are left out because layout derives them from the plaque count.
            StringBuilder k = new StringBuilder().append(page).append('/').append(pages);
            for (Plaque p : plaques) {
                k.append('|').append(p.name).append(p.date).append(p.state);
            }
            return k.toString();
        }
    }

    static final class Plaque {
        /**
         * Fixed text and state for one slot, set once at construction.
         */
        final String name;
        final String date;
        final int state;

        Plaque(String name, String date, int state) {
            this.name = name;
            this.date = date;
            this.state = state;
        }
    }
}
