package com.galvevel.memorial;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base for sign pages. Owns the view lifecycle plumbing shared by every page:
 * attach the BoardView, prepare it before it is shown, refresh the chrome
 * once a minute, and deactivate the board whenever the fragment is paused.
 */
abstract class BoardFragment extends Fragment {

    /** Single worker shared by all fragments, so compute work runs serialized. */
    static final ExecutorService COMPUTE = Executors.newSingleThreadExecutor();

    /** Background work kept off the main thread and off the compute worker. */
    private static final ExecutorService IO = Executors.newCachedThreadPool();

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected Context appContext;

    protected BoardView board;

    /**
     * Runs {@code work} on a background thread, then hops back to main to run
     * {@code onDone}. Checks that the board still exists in case the fragment
     * was destroyed during background work. {@code onDone} also runs when
     * {@code work} failed.
     */
    void background(Runnable work, Runnable onDone) {
        IO.execute(() -> {
            try {
                work.run();
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "background work failed", e);
            }
            // This is posted even when work threw, so onDone still runs on main.
            handler.post(() -> {
                if (board != null && isAdded() && onDone != null) onDone.run();
            });
        });
    }

    /**
     * Same as background(), but serialized onto the shared compute thread.
     * Exceptions are logged, and {@code onDone} is skipped when {@code work}
     * failed.
     */
    void compute(Runnable work, Runnable onDone) {
        COMPUTE.execute(() -> {
            try {
                work.run();
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "compute failed", e);
                // Returning here skips the post to main, so onDone never runs after a failed
                // compute.
                return;
            }
            handler.post(() -> {
                if (board != null && isAdded() && onDone != null) onDone.run();
            });
        });
    }

    /** Called once a minute; refreshes the chrome. */
    void onMinute() {
        updateChrome();
    }

    /** Id of this page, passed to BoardChrome. */
    abstract String pageId();

    /** Whether the chrome bar shows the next page. */
    boolean showNextInBar() { return true; }

    /** Called on main when the page is about to become visible, before the
     *  board is activated or prepared. */
    void onShown() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // The application context is kept so worker tasks do not hold the activity.
        appContext = requireContext().getApplicationContext();
        board = createBoard(requireContext());
        return board;
    }

    @Override
    public void onViewCreated(View view, Bundle saved) {
        super.onViewCreated(view, saved);
        updateChrome();
        load();
    }

    /**
     * Prepares the board at the given size before the page is revealed, then
     * runs {@code done}. The preparation is queued behind the pending compute
     * work. {@code done} always runs: right away when there is no board or
     * the fragment is not added, and also when the board was replaced in the
     * meantime.
     */
    void prepareToShow(int width, int height, Runnable done) {
        if (board == null || !isAdded()) {
            done.run();
            return;
        }
        preShown = true;
        onShown();
        // The board is captured here so the posted task can tell if it was replaced or cleared
        // before preparation runs.
        BoardView view = board;
        // The empty compute task waits behind every queued compute job, such as a pending chrome
        // computation, and only then posts the preparation to main.
        COMPUTE.execute(() -> handler.post(() -> {
            if (board == view) view.prepare(width, height, done);
            else done.run();
        }));
    }

    /** Set when prepareToShow already called onShown, so the next onResume
     *  skips it. */
    private boolean preShown;

    @Override
    public void onResume() {
        super.onResume();
        if (board == null) return;
        onMinute();
        // This consumes the flag, so onShown runs once per reveal.
        if (preShown) {
            preShown = false;
        } else {
            onShown();
        }
        board.setActive(true);
        scheduleTick();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the tick is removed. Pending chrome and onDone posts still run.
        handler.removeCallbacks(minuteTick);
        if (board != null) board.setActive(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This drops the minute tick and every pending post, including onDone callbacks from
        // background() and compute() that were queued before this point.
        handler.removeCallbacksAndMessages(null);
        board = null;
    }

    abstract BoardView createBoard(Context context);

    void load() {}

    // ---- chrome ----

    private final Runnable minuteTick = new Runnable() {
        @Override public void run() {
            onMinute();
            scheduleTick();
        }
    };

    private void scheduleTick() {
        handler.removeCallbacks(minuteTick);
        // Fire 50 ms after the next minute boundary.
        long now = HanukkahCalendar.now();
        // The tick fires 50 ms after the next minute boundary. For example, if now % 60000 is
        // 12345, the delay is 47705 ms. Exactly on a boundary, the delay is a full 60050 ms.
        handler.postDelayed(minuteTick, 60_050L - (now % 60_000L));
    }

    /** Computes the chrome bar on the compute thread and hands it to the
     *  board on main, so the compute thread never touches a view. */
    void updateChrome() {
        if (board == null || appContext == null) return;
        // These values are read on main so the worker uses values fixed at call time and never
        // calls into the fragment.
        Context context = appContext;
        String pageId = pageId();
        boolean next = showNextInBar();
        COMPUTE.execute(() -> {
            BoardChrome chrome;
            try {
                chrome = BoardChrome.compute(context, pageId, next);
            } catch (Exception e) {
                Log.e("BoardFragment", "chrome", e);
                return;
            }
            handler.post(() -> {
                // The board can be null here if the view was destroyed while chrome was computing.
                if (board != null) board.setChrome(chrome);
            });
        });
    }
}
