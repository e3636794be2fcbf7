/*
 * Draws a study card at fixed pixel positions in four layers: sheet, heading row, body text and a
 * progress row under the sheet. drawContent calls these layers in that order, so each later layer
 * paints over the sheet. setModel replaces the model that every draw step reads, and calls
 * invalidateStatic only when the model's key string differs from the last one. drawText shrinks
 * the type until the body fits or reaches its smallest size, and splits any overflow into pages
 * chosen by model.turn. The layout and setLine methods share the Line holder: layout fills each
 * Line's words and measure, and setLine spaces those words across it.
 */
package com.galvevel.memorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * A study card laid out in absolute pixels: a paper sheet with a bookmark
 * ribbon, a heading between two rules, and justified right-to-left text whose
 * first word is set in a hatched box.
 *
 * Text that does not fit is split into pages; the model's turn picks the page.
 * Static layers repaint only when the model's key changes.
 */
final class StudyView extends BoardView {

    /**
     * The sheet is 1500 by 741 px, and its centre x of 960 is the same one drawProgress uses to
     * centre the row below it.
     */
    private static final RectF SHEET = new RectF(210f, 162f, 1710f, 903f);
    /**
     * The side padding also sets the full text measure: 1710 - 92 - (210 + 92) = 1316 px, a figure
     * that setLine rebuilds to offset the narrow lines.
     */
    private static final float PAD_X = 92f;
    private static final float PAD_TOP = 58f;
    private static final float PAD_BOTTOM = 50f;
    private static final int INK = 0xFF2A1F12;
    private static final int SEPIA = 0xFF8A6428;
    private static final int NOTE = 0xFF7A6040;

    /**
     * Mutable holder filled by the card that owns the view; empty strings by default, so a fresh
     * model leaves drawText with nothing to set.
     */
    static final class Model {
        boolean mishna = true;
        String label = "";
        String title = "";
        String note = "";
        String text = "";
        int marks, current;      // diamonds in the progress row, and the highlighted one (1-based)
        String before = "";      // text at the right of the diamonds
        String after = "";       // text at the left of the diamonds
        int turn;                // picks which page of an overflowing text is shown

        /**
         * Joins every field with separators, so that setModel can spot a change by comparing one
         * string.
         */
        String key() {
            return mishna + "|" + label + "|" + title + "|" + note + "|" + text
                    + "|" + marks + "/" + current + "|" + before + "|" + after
                    + "|" + turn;
        }
    }

    private Model model = new Model();
    /**
     * Starts empty, and a key always holds "|" separators, so the first setModel always counts as
     * a change.
     */
    private String key = "";

    StudyView(Context context) {
        super(context);
    }

    void setModel(Model next) {
        model = next;
        String newKey = next.key();
        boolean changed = !newKey.equals(key);
        key = newKey;
        if (changed) invalidateStatic();
    }

    @Override
    protected Board.Wall wall() {
        Board.Wall wall = new Board.Wall().glow(0.5f, 0.34f, 1200f, 700f,
                0xFF30251B, 0xFF1B1511, 0xFF0E0B09, 0.55f);
        wall.mottle = 0f;
        wall.ashlar = 0.7f;
        wall.vignetteY = 0.45f;
        wall.vignetteStart = 0.5f;
        wall.vignette = 0.65f;
        return wall;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        drawSheet(canvas);
        drawHeading(canvas);
        drawText(canvas);
        drawProgress(canvas);
    }

    /** The paper sheet: shadows, stacked edges, textured face, ruled border and bookmark ribbon. */
    private void drawSheet(Canvas canvas) {
        // Shadows go down before the sheet so that the face covers their inner parts.
        RectF r = SHEET;
        // warm glow around the sheet, then its drop shadow
        Board.shadow(canvas, r, 3f, 0, 0, 140f, 0, Board.rgba(255, 200, 120, 0.08f));
        Board.shadow(canvas, r, 3f, 0, 44, 90f, 0, Board.rgba(0, 0, 0, 0.62f));
        // page edges stacked beneath the sheet
        int[] leaves = {0xFFB0935F, 0xFFBFA374, 0xFFCDB487};
        for (int i = 0; i < leaves.length; i++) {
            // Offsets are 6, 4 and 2 px; the darkest leaf is drawn lowest first, so a stepped,
            // lighter edge shows under the sheet's bottom.
            float off = (3 - i) * 2f;
            canvas.drawRoundRect(new RectF(r.left, r.top + off, r.right, r.bottom + off),
                    3f, 3f, Board.fill(leaves[i]));
        }
        // the page face, lit from near the top
        canvas.drawRoundRect(r, 3f, 3f, Board.fill(
                Board.ellipse(r.centerX(), r.top + r.height() * 0.18f,
                        r.width() * 0.7f, r.height() * 0.55f,
                        new int[]{0xFFFBF3E0, 0xFFF1E3C3, 0xFFE2CB9D}, new float[]{0f, 0.48f, 1f})));

        // The textures and tint are clipped to the rounded sheet so that they don't spill past its
        // corners; restore drops the clip before the border is drawn.
        canvas.save();
        Path clip = new Path();
        clip.addRoundRect(r, 3f, 3f, Path.Direction.CW);
        canvas.clipPath(clip);
        // The layer name and the seed both follow model.mishna, so the two card kinds get
        // different specks and fibres.
        Board.drawStretched(canvas, Board.noiseLayer("speck-" + (model.mishna ? "m" : "h"), 750, 371,
                1.4f, 1.4f, 3, model.mishna ? 2L : 6L, 0x735430, 1f, -0.42f), r, 0.22f);
        Board.drawStretched(canvas, Board.noiseLayer("fiber-" + (model.mishna ? "m" : "h"), 750, 371,
                166f, 7f, 2, model.mishna ? 9L : 13L, 0x805C2E, 1.8f, -0.95f), r, 0.13f);
        // The first two tint colours have no alpha byte and so are fully clear; only the rim past
        // 62% darkens, reaching 0.34 alpha at the edge.
        canvas.drawRect(r, Board.fill(Board.ellipse(r.centerX(), r.top + r.height() * 0.42f,
                r.width() * 0.72f, r.height() * 0.72f,
                new int[]{0x7A5020, 0x7A5020, Board.alpha(0xFF7A5020, 0.34f)}, new float[]{0f, 0.62f, 1f})));
        canvas.restore();

        // double-ruled border
        canvas.drawRect(new RectF(r.left + 22.75f, r.top + 22.75f,
                r.right - 22.75f, r.bottom - 22.75f), Board.stroke(Board.rgba(138, 100, 40, 0.55f), 1.5f));
        canvas.drawRect(new RectF(r.left + 29.4f, r.top + 29.4f,
                r.right - 29.4f, r.bottom - 29.4f), Board.stroke(Board.rgba(138, 100, 40, 0.35f), 0.75f));

        // bookmark ribbon
        float rx = r.left + 44f;
        // The ribbon spans x 254 to 288 and starts 6 px above the sheet's top. The point at ry + h
        // - 21 cuts a notch into its lower end.
        float w = 34f, h = 150f, ry = r.top - 6f;
        Path ribbon = new Path();
        ribbon.moveTo(rx, ry);
        ribbon.lineTo(rx + w, ry);
        ribbon.lineTo(rx + w, ry + h);
        ribbon.lineTo(rx + w * 0.5f, ry + h - 21f);
        ribbon.lineTo(rx, ry + h);
        ribbon.close();
        Board.shadow(canvas, ribbon, 0, 6, 10, Board.rgba(0, 0, 0, 0.3f));
        canvas.drawPath(ribbon, Board.fill(Board.horizontal(rx, rx + w, model.mishna
                ? new int[]{0xFF172A52, 0xFF2E4A86, 0xFF1C3160}
                : new int[]{0xFF7A5520, 0xFFE3BC6C, 0xFF9A6E2C}, new float[]{0f, 0.45f, 1f})));
    }

    private void drawHeading(Canvas canvas) {
        RectF r = SHEET;
        float left = r.left + PAD_X, right = r.right - PAD_X;
        // Vertical centre of a 46 px heading at 1.2 line height: 162 + 58 + 27.6 = 247.6.
        float cy = r.top + PAD_TOP + 46f * 1.2f / 2f;
        Paint labelPaint = Board.sans(700, 28f, SEPIA);
        Paint notePaint = Board.sans(400, 26f, NOTE);
        Paint heading = Board.serif(700, 46f, 0xFF5A3D15);

        // The return value of Board.draw is used as the drawn width, so the title's space shrinks
        // by the label and by the note.
        float labelWidth = Board.draw(canvas, model.label, right, centre(labelPaint, cy), labelPaint, Board.ALIGN_RIGHT);
        // The note starts 28 px right of the ribbon's right edge (254 + 34 = 288), giving x 316,
        // which lies past the 302 padding line.
        float noteX = Math.max(left, r.left + 44f + 34f + 28f);
        float noteWidth = Board.draw(canvas, model.note, noteX, centre(notePaint, cy), notePaint, Board.ALIGN_LEFT);
        float wordRight = right - labelWidth - 28f;
        float wordLeft = noteX + noteWidth + (noteWidth > 0f ? 28f : 0f);

        // The title may use all but 240 px of the gap between note and label, to leave space for
        // the rules, and never less than 200 px.
        Board.fitSize(model.title, heading, 46f, 34f, Math.max(200f, wordRight - wordLeft - 240f));
        float headingWidth = Board.width(model.title, heading);
        float centreX = (wordRight + wordLeft) / 2f;
        Board.draw(canvas, model.title, centreX, centre(heading, cy), heading, Board.ALIGN_CENTER);

        int ruleColor = Board.rgba(138, 100, 40, 0.6f);
        int fade = Board.rgba(138, 100, 40, 0.1f);
        float ruleRightStart = centreX + headingWidth / 2f + 28f;
        float ruleLeftEnd = centreX - headingWidth / 2f - 28f;
        // Each rule fades away from the title and is left out when it would be 20 px or shorter.
        if (wordRight - ruleRightStart > 20f) {
            canvas.drawRect(ruleRightStart, cy, wordRight, cy + 1f,
                    Board.fill(Board.horizontal(ruleRightStart, wordRight, new int[]{ruleColor, fade}, null)));
        }
        if (ruleLeftEnd - wordLeft > 20f) {
            canvas.drawRect(wordLeft, cy, ruleLeftEnd, cy + 1f,
                    Board.fill(Board.horizontal(wordLeft, ruleLeftEnd, new int[]{fade, ruleColor}, null)));
        }
    }

    private void drawText(Canvas canvas) {
        RectF r = SHEET;
        float right = r.right - PAD_X;
        float left = r.left + PAD_X;
        // The body starts under the heading line: 162 + 58 + 55.2 + 30 = 305.2, and ends at 853,
        // which leaves 547.8 px.
        float top = r.top + PAD_TOP + 46f * 1.2f + 30f;
        float bottom = r.bottom - PAD_BOTTOM;
        // the first word is set apart in a box at the head of the column
        String word = model.text.trim();
        if (word.isEmpty()) return;
        String body = "";
        // Only the first space splits the text; text with no space is all box word and has an
        // empty body.
        int space = word.indexOf(' ');
        if (space > 0) {
            body = word.substring(space + 1).trim();
            word = word.substring(0, space);
        }

        Paint serif = Board.serif(500, 54f, INK);
        float size = 54f;
        // shrink until the text fits; the lines beside the box get a narrower measure
        float scale, line;
        List<Line> lines;
        // Tries sizes 54, 52 and so on down to 36, at most ten passes. Since scale / line is
        // always 1 / 98.28, dropped is ceil(149 / 98.28) = 2 at every size, so exactly two lines
        // run beside the box.
        while (true) {
            serif.setTextSize(size);
            scale = size / 54f;
            line = size * 1.82f;
            Paint illuminated = Board.serif(900, 94f * scale, INK);
            float boxWidth = 66f * scale + Board.width(word, illuminated);
            int dropped = (int) Math.ceil(149f * scale / line);
            float narrow = (right - left) - boxWidth - 28f * scale;
            lines = layout(body, serif, right - left, narrow, dropped);
            // At 54 px a line is 98.28 px, giving room for 5 lines; at 36 px it is 65.52 px,
            // giving 8.
            int room = Math.max(1, (int) ((bottom - top) / line));
            if (lines.size() <= room || size <= 36f) break;
            size -= 2f;
        }
        // text that still overflows is split into pages, leaving room for the
        // continuation note; pages after the first are set again in the full measure
        int capacity = Math.max(1, (int) ((bottom - top) / line));
        int pages;
        if (lines.size() <= capacity) {
            pages = 1;
        } else {
            // Overflowing text gives up 69 px for the continuation cue. At 36 px, (547.8 - 69) /
            // 65.52 = 7 lines per page, so 20 lines give 1 + ceil(13 / 7) = 3 pages.
            capacity = Math.max(1, (int) ((bottom - top - 69f) / line));
            pages = 1 + (int) Math.ceil((double) Math.max(0, lines.size() - capacity) / capacity);
        }
        // The turn wraps, so once the last page has shown, the next turn brings back the first
        // page.
        int turn = pages <= 1 ? 0 : model.turn % pages;

        List<Line> page;
        if (turn == 0) {
            page = lines.subList(0, Math.min(lines.size(), capacity));
            drawBox(canvas, word, right, top, scale);
        } else {
            // Lines beyond the first page are joined back into text, and each paragraph end
            // becomes a newline again. The text is then laid out at the full measure with no
            // narrow lines, because the box appears only on the first page.
            StringBuilder remaining = new StringBuilder();
            for (int i = capacity; i < lines.size(); i++) {
                for (String w : lines.get(i).words) remaining.append(w).append(' ');
                if (lines.get(i).last) remaining.append('\n');
            }
            List<Line> more = layout(remaining.toString(), serif, right - left, right - left, 0);
            int from = (turn - 1) * capacity;
            // Both bounds are clamped to the size of the new layout, so a page past its end comes
            // out empty instead of throwing.
            page = more.subList(Math.min(more.size(), from), Math.min(more.size(), from + capacity));
        }

        for (Line current : page) {
            setLine(canvas, current, right, Board.baseline(serif, top, 1.82f), serif);
            top += line;
        }
        // an arrow and a note at the foot when more pages follow
        if (turn < pages - 1) {
            Paint cue = Board.sans(400, 26f, NOTE);
            float py = bottom - 19.5f;
            Path arrow = Board.svg("M28 10 H4 M11 3 L4 10 L11 17");
            Paint stroke = Board.stroke(SEPIA, 2.5f);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            canvas.save();
            // The arrow path spans y 3 to 17, so moving up by 10 centres it on py; the label
            // starts 30 + 14 px to the right of the arrow.
            canvas.translate(left, py - 10f);
            canvas.drawPath(arrow, stroke);
            canvas.restore();
            Board.draw(canvas, "ממשיך במסך הבא", left + 30f + 14f, centre(cue, py), cue, Board.ALIGN_LEFT);
        }
    }

    /** Hatched double frame around the opening word, set at the right of the column. */
    private static void drawBox(Canvas canvas, String word, float right, float contentTop, float scale) {
        Paint illuminated = Board.serif(900, 94f * scale, 0xFF4A3010);
        // The frame is this width plus 6 * scale, which matches the 66 * scale plus word width
        // that drawText set aside for the narrow lines.
        float boxWidth = 60f * scale + Board.width(word, illuminated);
        float boxHeight = 125.4f * scale;
        // At scale 1 the box spans 12 to 143.4 px below the content top, inside the two narrowed
        // lines, which cover 196.56 px.
        float boxTop = contentTop + 12f * scale;
        RectF r = new RectF(right - (boxWidth + 6f * scale), boxTop,
                right, boxTop + boxHeight + 6f * scale);

        canvas.save();
        canvas.clipRect(r);
        Paint hatch = Board.stroke(Board.rgba(122, 90, 42, 0.1f), 1f);
        float gap = 9.8994f;
        // The hatch starts one box height to the left and runs one height past the right, so that
        // the diagonals in both directions cover the corners once clipped.
        for (float x = -r.height(); x < r.width() + r.height(); x += gap) {
            canvas.drawLine(r.left + x, r.bottom, r.left + x + r.height(), r.top, hatch);
            canvas.drawLine(r.left + x, r.top, r.left + x + r.height(), r.bottom, hatch);
        }
        canvas.restore();
        Paint frame = Board.stroke(0xFF7A5A2A, 1f);
        // An inset of 0.5 px keeps each 1 px stroke inside the hatched area; the second frame lies
        // 2 px further in.
        canvas.drawRect(new RectF(r.left + 0.5f, r.top + 0.5f, r.right - 0.5f, r.bottom - 0.5f), frame);
        canvas.drawRect(new RectF(r.left + 2.5f, r.top + 2.5f, r.right - 2.5f, r.bottom - 2.5f), frame);

        float wordX = right - 3f * scale - 30f * scale;
        Board.draw(canvas, word, wordX, Board.baseline(illuminated, r.top + 3f * scale + 8f * scale, 1.1f),
                illuminated, Board.ALIGN_RIGHT);
    }

    /**
     * Lays words out for a measure, keeping the text's line breaks; the first
     * firstLines lines get the firstLine measure.
     */
    private static List<Line> layout(String text, Paint paint, float width, float firstLine, int firstLines) {
        List<Line> out = new ArrayList<>();
        float space = paint.measureText(" ");
        for (String paragraph : text.split("\n")) {
            String[] words = paragraph.trim().split("\\s+");
            if (words.length == 0 || words[0].isEmpty()) continue;
            Line current = new Line();
            current.width = out.size() < firstLines ? firstLine : width;
            float used = 0f;
            for (String w : words) {
                float advance = Board.width(w, paint);
                if (!current.words.isEmpty() && used + space + advance > current.width) {
                    out.add(current);
                    current = new Line();
                    current.width = out.size() < firstLines ? firstLine : width;
                    used = 0f;
                }
                used += (current.words.isEmpty() ? 0f : space) + advance;
                current.words.add(w);
            }
            // The last line of each paragraph is marked so that setLine leaves it unjustified.
            current.last = true;
            out.add(current);
        }
        return out;
    }

    /** Sets a line from the right, with the space stretched out to justify the measure. */
    private static void setLine(Canvas canvas, Line line, float right, float y, Paint paint) {
        float space = paint.measureText(" ");
        int count = line.words.size();
        float[] widths = new float[count];
        float total = 0f;
        for (int i = 0; i < count; i++) {
            widths[i] = Board.width(line.words.get(i), paint);
            total += widths[i];
        }
        if (!line.last && count > 1) {
            float stretch = (line.width - total) / (count - 1);
            // Spacing only widens and never exceeds 3.2 normal spaces; sparser lines stay ragged.
            // With a space of 15, a measure of 1316 and five words totalling 1200, the stretch is
            // 29, under 48, so the line fills exactly.
            if (stretch < 3.2f * space) space = Math.max(space, stretch);
        }
        // Lines at the full 1316 px start at the right edge. Narrow lines start further left by
        // the box's reserve, so they sit beside the box.
        float startX = right - (((SHEET.right - PAD_X) - SHEET.left - PAD_X) - line.width);
        float pen = startX;
        for (int i = 0; i < count; i++) {
            Board.draw(canvas, line.words.get(i), pen, y, paint, Board.ALIGN_RIGHT);
            pen -= widths[i] + space;
        }
    }

    /** Progress row centred under the sheet: before text, diamonds, after text. */
    private void drawProgress(Canvas canvas) {
        // The row sits at y 903 + 24 + 19.5 = 946.5, and the whole run is centred on x 960, the
        // centre of the sheet.
        float y = SHEET.bottom + 24f + 19.5f;
        Paint beforePaint = Board.sans(300, 26f, Board.MUTED);
        Paint afterPaint = Board.sans(300, 26f, Board.FAINT);
        int dots = Math.min(model.marks, 40);
        float row = 0f;
        for (int i = 0; i < dots; i++) {
            float s = i + 1 == model.current ? 14f : 10f;
            // The highlighted diamond takes 14 px and the others take 10, with 12 px gaps. For 3
            // marks with current 2 the row is 10 + 12 + 14 + 12 + 10 = 58.
            row += s + (i > 0 ? 12f : 0f);
        }
        float headWidth = Board.width(model.before, beforePaint);
        float tailWidth = Board.width(model.after, afterPaint);
        float total = headWidth + (dots > 0 ? row + 24f : 0f) + (tailWidth > 0f ? tailWidth + 24f : 0f);
        float x = 960f + total / 2f;

        // Text runs right to left: the before text at the right, then the diamonds, then the after
        // text; x moves left by each drawn width.
        x -= Board.draw(canvas, model.before, x, centre(beforePaint, y), beforePaint, Board.ALIGN_RIGHT);
        if (dots > 0) {
            x -= 24f;
            for (int i = 0; i < dots; i++) {
                // Slots use the measured widths, but the drawn sizes vary: past diamonds are solid
                // at 10, the current one is gold at 14 and later ones are outlines at 9.
                float s = i + 1 == model.current ? 14f : (i + 1 < model.current ? 10f : 9f);
                float k = i + 1 == model.current ? 14f : 10f;
                float cx = x - k / 2f;
                if (i + 1 < model.current) Board.solidDiamond(canvas, cx, y, s, 0xFF8F7140);
                else if (i + 1 == model.current) Board.goldDiamond(canvas, cx, y, s, 1f);
                else Board.outlineDiamond(canvas, cx, y, s, Board.OUTLINE, 1.5f);
                x -= k + 12f;
            }
            // This takes back the gap after the last diamond, so that the after text sits exactly
            // 24 px to its left.
            x += 12f;
        }
        if (tailWidth > 0f) {
            Board.draw(canvas, model.after, x - 24f, centre(afterPaint, y), afterPaint, Board.ALIGN_RIGHT);
        }
    }

    /**
     * Filled by layout, where width is the measure the line was fitted to and last marks a
     * paragraph's final line.
     */
    private static final class Line {
        final List<String> words = new ArrayList<>();
        float width;
        boolean last;
    }
}
