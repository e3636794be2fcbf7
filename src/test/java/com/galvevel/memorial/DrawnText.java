package com.galvevel.memorial;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import stubs.host.BoardHost;

/** A canvas that keeps the text drawn on it, one line a call, without Board's RLM marks. */
final class DrawnText extends Canvas {
    private final StringBuilder text = new StringBuilder();

    private DrawnText() {
        super(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
    }

    @Override
    public void drawText(String s, float x, float y, Paint paint) {
        text.append(s.replace("\u200F", "")).append('\n');
        super.drawText(s, x, y, paint);
    }

    /** The text of a board's content, as it draws it into its layer. */
    static String of(BoardView board) {
        DrawnText c = new DrawnText();
        board.drawContent(c);
        return c.text.toString();
    }

    /** The text of a plain view. */
    static String of(View view) {
        DrawnText c = new DrawnText();
        view.draw(c);
        return c.text.toString();
    }

    /** The text of a page of synagogue 1's board, held there by debug_page at debug_now. */
    static String ofPage(String page, String now) {
        return of(held(page, new Intent(Intent.ACTION_MAIN).putExtra("debug_now", now)).board);
    }

    /** Starts synagogue 1's board held on a page (debug_page) and lets the page's work run. */
    static BoardFragment held(String page, Intent launch) {
        MainActivity main = BoardHost.start(launch.putExtra("debug_page", page), "1");
        BoardHost.advance(3000, null);
        return (BoardFragment) BoardHost.page(main, DisplaySettingsConfig.getPageOrder().indexOf(page));
    }
}
