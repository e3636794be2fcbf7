package com.galvevel.memorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code announcements} page, painted on a {@link Canvas}. One featured message sits inside a
 * double-gold frame; further messages are listed in the aside panel, separated by thin hairlines.
 */
final class AnnouncementsView extends BoardView {

    /** A single message: a small sublabel, an optional title and the body. */
    static final class Item {
        final String eyebrow;
        final String title;
        final String message;

        /**
         * Nulls become empty strings, so the isEmpty, trim and split calls below and key() never
         * see a null field.
         */
        Item(String eyebrow, String title, String message) {
            this.eyebrow = eyebrow == null ? "" : eyebrow;
            this.title = title == null ? "" : title;
            this.message = message == null ? "" : message;
        }
    }

    static final class Model {
        /** The featured message, drawn large in the panel. */
        Item main = new Item("", "", "");
        /** When set, the main item is drawn centred as a placeholder instead of a featured message. */
        boolean empty;
        /** Heading of the aside panel. */
        String asideTitle = "עוד בבית הכנסת";
        /** The other messages, drawn in the aside panel. */
        final List<Item> aside = new ArrayList<>();
        /** Position of {@link #main} among all the messages, and the total. */
        int index;
        int count;

        /**
         * setModel repaints the static layer only when this string changes, so every field that is
         * drawn must feed into it.
         */
        String key() {
            StringBuilder b = new StringBuilder()
                    .append(main.eyebrow).append('|').append(main.title).append('|').append(main.message)
                    .append('|').append(empty).append(index).append('/').append(count)
                    .append('|').append(asideTitle);
            // Aside fields are joined with no separator between eyebrow, title and message; only
            // items are separated by '|'.
            for (Item i : aside) b.append('|').append(i.eyebrow).append(i.title).append(i.message);
            return b.toString();
        }
    }

    private static final RectF PANEL = new RectF(724, 172, 1824, 889);

    private Model model = new Model();
    private String key = "";

    AnnouncementsView(Context context) {
        super(context);
    }

    /**
     * The model reference is always replaced, but invalidateStatic runs only when the key differs
     * from the last one.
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
        Board.Wall w = new Board.Wall().glow(0.64f, 0.52f, 1000, 760, 0xFF231D1E, 0xFF181412, 0xFF0F0C0A, 0.55f);
        w.mottle = 0f;
        w.vignette = 0.6f;
        return w;
    }

    @Override
    protected void drawContent(Canvas c) {
        drawPanel(c);
        drawIndicator(c);
        drawAside(c);
    }

    // ---- featured panel ---------------------------------------------------------------------------

    private void drawPanel(Canvas c) {
        // Everything below is placed by fixed pixel offsets from PANEL (1100 by 717), so moving or
        // resizing the panel moves the frame, text column and tick row with it.
        RectF p = PANEL;
        Board.shadow(c, p, 4, 0, 40, 80, 0, Board.rgba(0, 0, 0, 0.6f));
        c.drawRoundRect(p, 4, 4, Board.fill(Board.ellipse(p.centerX(), p.top + p.height() * 0.26f,
                p.width() * 0.9f, p.height() * 0.7f, new int[]{0xFF2F4888, 0xFF1C2D5C, 0xFF0F1838},
                new float[]{0f, 0.46f, 1f})));
        // The grain is clipped to the panel so it does not bleed past the edges.
        c.save();
        c.clipRect(p);
        c.drawRect(p, Board.grainPaint(0.09f));
        c.restore();
        c.drawRect(p.left + 4, p.top, p.right - 4, p.top + 1, Board.fill(Board.rgba(160, 185, 255, 0.18f)));

        c.drawRect(new RectF(p.left + 27, p.top + 27, p.right - 27, p.bottom - 27),
                Board.stroke(Board.rgba(233, 199, 126, 0.85f), 2));
        c.drawRect(new RectF(p.left + 36.5f, p.top + 36.5f, p.right - 36.5f, p.bottom - 36.5f),
                Board.stroke(Board.rgba(233, 199, 126, 0.42f), 1));
        corner(c, p.left + 26, p.top + 26, 1, 1);
        corner(c, p.right - 26, p.top + 26, -1, 1);
        corner(c, p.left + 26, p.bottom - 26, 1, -1);
        corner(c, p.right - 26, p.bottom - 26, -1, -1);

        // The text column: everything is RIGHT-aligned, so the right edge is the anchor.
        final float right = p.right - 104;
        final float left = p.left + 104;
        // The body stops 70px above the panel bottom, leaving room inside the gold frame.
        final float bottom = p.bottom - 70;
        float y = p.top + 78;
        final Item it = model.main;

        // The placeholder draws the title and message centred and returns early, so the eyebrow
        // and the shrink-to-fit logic never apply to it.
        if (model.empty) {
            Paint title = Board.serif(900, 72, Board.INK);
            Paint msg = Board.sans(300, 32, Board.MUTED);
            float cy = p.centerY();
            float ty = centre(title, cy - 40);
            Board.gold(c, it.title, p.centerX(), ty, title, Board.ALIGN_CENTER);
            sheen(it.title, p.centerX(), ty, title, Board.ALIGN_CENTER);
            Board.divider(c, p.centerX() - 160, p.centerX() + 160, cy + 22, 10);
            Board.draw(c, it.message, p.centerX(), centre(msg, cy + 80),
                    msg, Board.ALIGN_CENTER);
            return;
        }

        if (!it.eyebrow.isEmpty()) {
            Paint eyebrow = Board.sans(400, 30, Board.GOLD);
            Board.draw(c, it.eyebrow, right, Board.top(eyebrow, y), eyebrow, Board.ALIGN_RIGHT);
            y += Board.lh(eyebrow) + 14;
        }

        // The title — gently shrunk and capped to two lines so a long heading never collides with the body.
        Paint title = Board.serif(900, 86, Board.INK);
        float titleSize = 86;
        // Wrapping with a limit of 3 only detects whether the title needs more than two lines.
        // Size steps 86, 82, … 66, 62 and stops at 62, the first size not above 64.
        while (titleSize > 64 && Board.wrap(it.title, title, right - left, 3).size() > 2) {
            titleSize -= 4;
            title.setTextSize(titleSize);
        }
        // A title still over two lines at 62 is cut to two lines by the wrap limit.
        for (String line : Board.wrap(it.title, title, right - left, 2)) {
            float base = Board.baseline(title, y, 1.12f);
            Board.gold(c, line, right, base, title, Board.ALIGN_RIGHT);
            sheen(line, right, base, title, Board.ALIGN_RIGHT);

            // The advance uses the same 1.12 factor as the baseline above, so successive title
            // lines stay evenly spaced.
            y += titleSize * 1.12f;
        }
        y += 28;

        // The body — sized against what's left so long multi-paragraph text fits rather than running off.
        float msgSize = 38;
        Paint msg = Board.serif(400, 38, Board.INK);
        // Trimming first keeps leading or trailing newlines from producing empty paragraphs. The
        // column is 1100 - 208 = 892 wide, so the 860 cap applies.
        List<String> lines = layout(it.message.trim().split("\\n+"), msg, Math.min(860, right - left));
        // The estimated height is lines × size × 1.55. For example, 10 lines at 38 need 589px. The
        // size drops in steps of 2 and never goes below 26.
        while (msgSize > 26 && lines.size() * msgSize * 1.55f > (bottom - y)) {
            msgSize -= 2;
            msg.setTextSize(msgSize);
            lines = layout(it.message.trim().split("\\n+"), msg, Math.min(860, right - left));
        }
        float lineH = msgSize * 1.55f;
        // At least one line is always drawn, even when the title has used up all the space.
        int room = Math.max(1, (int) ((bottom - y) / lineH));
        for (int i = 0; i < lines.size() && i < room; i++) {
            String ln = lines.get(i);
            // When lines remain hidden, the last visible line gets an ellipsis and is re-fitted so
            // the added characters do not widen it.
            if (i == room - 1 && lines.size() > room) ln = Board.fit(ln + " …", msg, Math.min(860, right - left));
            Board.draw(c, ln, right, Board.baseline(msg, y, 1.55f), msg, Board.ALIGN_RIGHT);
            y += lineH;
        }
    }

    /** Wraps every non-blank paragraph to the width; blank paragraphs are skipped. */
    private static List<String> layout(String[] paragraphs, Paint p, float max) {
        List<String> all = new ArrayList<>();
        for (String para : paragraphs) {
            if (para.trim().isEmpty()) continue;
            // Each paragraph wraps to at most 40 lines.
            all.addAll(Board.wrap(para, p, max, 40));
        }
        return all;
    }

    /** A double-gold corner (sweep-arc with a diamond bead). */
    private static void corner(Canvas c, float x, float y, float sx, float sy) {
        c.save();
        c.translate(x, y);
        // Negative sx or sy mirrors the same path, so one shape serves all four corners.
        c.scale(sx, sy);
        c.drawPath(Board.svg(CORNER), Board.stroke(Board.GOLD, 1.6f));
        c.drawPath(Board.svg(BEAD), Board.fill(0xFFF4D78E));
        c.restore();
    }

    private static final String CORNER = "M6 6 C26 6 36 16 36 36 C16 36 6 26 6 6 Z M6 6 L30 30";
    private static final String BEAD = "M6 0 L12 6 L6 12 L0 6 Z";

    // ---- tick row + page indicator ------------------------------------------------------------------

    private void drawIndicator(Canvas c) {
        RectF p = PANEL;
        // A row of gold ticks along the panel's foot.
        float x = p.centerX() - 530;
        float y = p.bottom, tall = 16;
        Paint tick = Board.fill(Board.vertical(y, y + tall, new int[]{Board.rgba(233, 199, 126, 0.85f),
                Board.rgba(233, 199, 126, 0.21f)}, null));
        // Ticks are 2px wide every 6px across the 1060px centred span. The condition keeps the
        // last tick inside that span.
        for (; x + 2 <= p.centerX() + 530; x += 6) c.drawRect(x, y, x + 2, y + tall, tick);
        // The message counter is shown only when there is more than one message.
        if (model.count <= 1) return;

        float cy = y + tall + 18 + 18;
        // "הודעה 5 מתוך 9" + the gold dots, laid out symmetric about the centre.
        Paint label = Board.sans(300, 24, Board.FAINT);
        String text = "הודעה " + (model.index + 1) + " מתוך " + model.count;
        float labelW = Board.width(text, label);
        // At most 12 dots are shown. Any index past the last dot highlights the last dot.
        int dots = Math.min(model.count, 12);
        int active = Math.min(model.index, dots - 1);
        float dotsW = (dots - 1) * 21 + 16;
        float gap = 16;
        float groupW = dotsW + gap + labelW;
        // dx starts at the right edge of the group and dots run right to left, so dot 0 is
        // rightmost. Every step is 21, which matches dotsW.
        float dx = p.centerX() + groupW / 2f;
        for (int i = 0; i < dots; i++) {
            if (i == active) Board.goldDiamond(c, dx - 8.5f, cy, 12, 0);
            else Board.outlineDiamond(c, dx - 8.5f, cy, 8, Board.OUTLINE, 1.5f);
            dx -= 21;
        }
        Board.draw(c, text, p.centerX() - groupW / 2f, centre(label, cy),
                label, Board.ALIGN_LEFT);
    }

    // ---- aside panel -------------------------------------------------------------------------------

    private void drawAside(Canvas c) {
        // The aside column runs from x=96 to 80px left of the panel, which is x=644.
        final float right = PANEL.left - 80, left = 96;
        Paint heading = Board.serif(700, 44, Board.GOLD);
        Board.draw(c, model.asideTitle, right, Board.top(heading, 188), heading, Board.ALIGN_RIGHT);
        float rule = 188 + Board.lh(heading) + 18;
        c.drawRect(left, rule, right, rule + 1, Board.fill(Board.rgba(201, 154, 72, 0.45f)));

        float y = rule + 1;
        Paint eyebrow = Board.sans(400, 26, Board.CANDLE_SOFT);
        Paint title = Board.serif(700, 42, Board.INK);
        Paint body = Board.sans(300, 28, Board.MUTED);
        final float textW = right - left;
        for (int i = 0; i < model.aside.size(); i++) {
            Item it = model.aside.get(i);
            List<String> titleLines = Board.wrap(it.title, title, textW, 2);
            List<String> bodyLines = Board.wrap(it.message.replace('\n', ' '), body, textW, 2);
            // The height is worked out before drawing so the fit test can run first. It is 34 top
            // padding + eyebrow + title lines at 42 × 1.25 = 52.5 each + body + 34 bottom padding.
            float h = 34 + (it.eyebrow.isEmpty() ? 0 : Board.lh(eyebrow) + 8) + titleLines.size() * 42 * 1.25f
                    + (bodyLines.isEmpty() ? 0 : bodyLines.size() * Board.lh(body) + 8) + 34;
            // Items are laid out in order. The first item that would pass y=958 ends the list,
            // even if later items are shorter.
            if (y + h > 958) break;
            float ty = y + 34;
            if (!it.eyebrow.isEmpty()) {
                Board.draw(c, it.eyebrow, right, Board.top(eyebrow, ty), eyebrow, Board.ALIGN_RIGHT);
                ty += Board.lh(eyebrow) + 8;
            }
            for (String ln : titleLines) {
                Board.draw(c, ln, right, Board.baseline(title, ty, 1.25f), title, Board.ALIGN_RIGHT);
                ty += 42 * 1.25f;
            }
            if (!bodyLines.isEmpty()) {
                ty += 8;
                for (String ln : bodyLines) {
                    Board.draw(c, ln, right, Board.top(body, ty), body, Board.ALIGN_RIGHT);
                    ty += Board.lh(body);
                }
            }
            // The hairline is skipped only under the last item in the list, not under the last
            // item actually drawn.
            if (i < model.aside.size() - 1) {
                c.drawRect(left, y + h, right, y + h + 1, Board.fill(Board.rgba(201, 154, 72, 0.22f)));
            }
            y += h;
        }
    }
}
