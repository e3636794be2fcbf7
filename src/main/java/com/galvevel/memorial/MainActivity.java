package com.galvevel.memorial;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Main activity for the kiosk mode app.
 * Handles fullscreen mode, keeps screen on, and manages the main ViewPager2 for page switching.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private Runnable pageRotationRunnable;
    /**
     * Posts to the main looper, so rotation ticks and transition callbacks run on the UI thread
     * and share the transition fields without locking.
     */
    private Handler pageRotationHandler = new Handler(Looper.getMainLooper());
    private Runnable settingsRefreshRunnable;
    private Handler settingsRefreshHandler = new Handler(Looper.getMainLooper());
    private ViewPager2 viewPager;
    private PowerManager.WakeLock wakeLock;
    private UpdateNotice updateNotice;
    private UpdateStatusView updateStatusView;

    // The interval this screen is currently running its rotation at. Compared against
    // the setting on each update so we only restart the timer when the interval actually
    // changed - not on every settings push.
    private long rotationIntervalInUse;

    // monotonically increasing id for the current page transition. Bumped by cancelTransition()
    // so a stale callback - e.g. a prepareToShow that finishes long after the tab switched away,
    // or a snapshot queued for a page that's been replaced - can't trigger a crossFadeTo.
    private int transitionGen;

    // Latest bitmap of currently-visible page.
    private android.graphics.Bitmap snapshot;

    // a guard that is true when a transition is in flight
    private boolean transitioning;

    // Page type taken from the debug_page extra. While set, the rotation timer
    // is stopped so that page stays on screen.
    private String debugHoldPage;

    // duration of the fade-out of the snapshot overlay when changing pages
    private static final long FADE_MS = 1100L;

    // the TIME to wait for prepareToShow, so transitions doesn't getting stuck
    // when a page forgets to call back
    private static final long PREPARE_TIMEOUT_MS = 3000L;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keep screen on always
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Show this activity above the lockscreen and turn the screen on when it
        // launches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Acquire wake lock to ensure screen stays on
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment the lock is acquired, not only
        // once it is already on.
        wakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "TheBoard::KeepScreenOn"
        );
        // Held with no timeout. onDestroy releases it and onResume takes it again if it was
        // dropped.
        wakeLock.acquire();
        
        // Set API mode to production
        ApiConfig.setApiMode(this, "production");
        
        // Check if synagogue ID is configured - redirect to setup if not
        if (!ApiConfig.isSynagogueIdConfigured(this)) {
            Log.d(TAG, "Synagogue ID not configured, starting SetupActivity");
            Intent intent = new Intent(this, SetupActivity.class);
            startActivity(intent);
            finish();
            // Returns before any view, listener or timer exists. The wake lock acquired above is
            // still released in onDestroy, whose null checks cover this path.
            return;
        }
        
        setContentView(R.layout.activity_main);

        // Hide system bars for fullscreen kiosk mode
        hideSystemBars();

        // Maintain 16:9 aspect ratio on all screen sizes
        keepSixteenByNine();

        // Create update status view
        View rootView = findViewById(android.R.id.content);
        updateStatusView = new UpdateStatusView(rootView);
        
        // Initialize the API clients
        HebrewDateApi.init(this);
        CityZmanim.init(this);

        // Initialize display settings
        DisplaySettingsConfig.init(this);

        // Poll for updates; refresh the status bars whenever an update's state changes
        updateNotice = new UpdateNotice(this, updateStatusView, this::refreshBars);
        updateNotice.start();
        
        // Register for settings updates
        DisplaySettingsConfig.setUpdateListener(new DisplaySettingsConfig.SettingsUpdateListener() {
            @Override
            public void onSettingsUpdated() {
                // The listener may be called off the main thread, so the pager and timers are only
                // touched through runOnUiThread.
                runOnUiThread(() -> {
                    updateAllFragmentBackgrounds();
                    
                    // List.equals compares element by element, so the same page types in the same
                    // order count as unchanged. A null or foreign adapter counts as changed.
                    boolean pageOrderChanged = !(viewPager.getAdapter() instanceof MainPagerAdapter
                            && ((MainPagerAdapter) viewPager.getAdapter()).order()
                    .equals(DisplaySettingsConfig.getPageOrder()));
                    if (pageOrderChanged) {

                        // Drop any transition in flight (page indexes are meaningless
                        // across page orders) and rebuild the adapter from the start.
                        cancelTransition();
                        MainPagerAdapter newAdapter = new MainPagerAdapter(MainActivity.this);
                        viewPager.setAdapter(newAdapter);
                        viewPager.setCurrentItem(0, false);
                        // The rotation runnable reposts itself. If it is not removed before
                        // startPageRotation replaces the reference, it keeps ticking alongside the
                        // new one and pages advance twice as often.
                        if (pageRotationRunnable != null) {
                            pageRotationHandler.removeCallbacks(pageRotationRunnable);
                        }
                        startPageRotation();
                        // This runs after startPageRotation, so holdOnDebugPage cancels the timer
                        // that was just started.
                        if (debugHoldPage != null) {
                            holdOnDebugPage();
                        }

                       // Same page order: restart the rotation task only if the
                       // rotation interval changed
                    } else if (DisplaySettingsConfig.getRotationInterval() != rotationIntervalInUse
                            && debugHoldPage == null) {
                       // Remove the old self-reposting runnable before starting a new one, for the
                       // same reason as above.
                       if (pageRotationRunnable != null) {
                        pageRotationHandler.removeCallbacks(pageRotationRunnable);
                       }
                       startPageRotation();
                    }
                });
            }
        });
        
        // Get the ViewPager2
        viewPager = findViewById(R.id.view_pager);
        
        MainPagerAdapter adapter = new MainPagerAdapter(this);
        // Page count and order stay fixed for this adapter's lifetime. A new order takes effect
        // only through a new adapter.
        viewPager.setAdapter(adapter);
        
        // Disable user swipe - pages only switch via timer
        viewPager.setUserInputEnabled(false);
        
        // Keep 10 pages alive in memory so all pre-load in background
        viewPager.setOffscreenPageLimit(10);
        
        // Set smooth fade transition between pages
        viewPager.setPageTransformer(new MarginPageTransformer());
        
        // Disable recycler-level animations for instant fragment swapping
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // ViewPager2's first child is its internal RecyclerView. The post lets it exist
                // first, and the catch covers a failed cast.
                try {
                    androidx.recyclerview.widget.RecyclerView rv =
                        (androidx.recyclerview.widget.RecyclerView) viewPager.getChildAt(0);
                    if (rv != null) {
                        rv.setItemAnimator(null);
                        rv.setOverScrollMode(androidx.recyclerview.widget.RecyclerView.OVER_SCROLL_NEVER);
                    }
                } catch (Exception ignored) {}
            }
        });
        
        // Configure page rotation
        startPageRotation();
        applyDebugExtras();
    }
    
    /**
     * Apply optional testing extras from the launch intent.
      */
    private void applyDebugExtras() {
        Intent in = getIntent();
        if (in == null) return;

        // Expected form is yyyy-MM-dd'T'HH:mm, read in HanukkahCalendar.TZ rather than the device
        // zone. On a parse error it only logs, and debugNowMillis keeps its previous value.
        String debugNow = in.getStringExtra("debug_now");
        if (debugNow != null) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
                f.setTimeZone(HanukkahCalendar.TZ);
                HanukkahCalendar.debugNowMillis = f.parse(debugNow).getTime();
                Log.d(TAG, "debug_now = " + debugNow);
            } catch (Exception e) {
                Log.e(TAG, "Bad debug_now: " + debugNow, e);
            }
        }

        // Missing extras reset these static flags to false and 0 rather than leaving earlier
        // values.
        Memorials.debugSample = in.getBooleanExtra("debug_sample_members", false);
        Memorials.debugSampleCount = in.getIntExtra("debug_sample_count", 0);
        AnnouncementsFragment.debugSample = in.getBooleanExtra("debug_sample_announcements", false);

        // Null when the extra is absent, which clears any hold.
        debugHoldPage = in.getStringExtra("debug_page");
        DisplaySettingsConfig.debugPage = debugHoldPage;
        if (debugHoldPage != null) {
            // Force a fresh adapter (so the new page order is built from
            // the current settings) ...
            viewPager.setAdapter(new MainPagerAdapter(this));
            // ...and park on the requested page once the dust settles.
            holdOnDebugPage();
        }
    }

    /** Cancel the rotation timer and park the ViewPager2 on debugHoldPage. */
    private void holdOnDebugPage() {
        if (pageRotationRunnable != null) {
            pageRotationHandler.removeCallbacks(pageRotationRunnable);
        }
        // Posted so the lookup runs after the new adapter has been attached.
        viewPager.post(() -> {
            int idx = DisplaySettingsConfig.getPageOrder().indexOf(debugHoldPage);
            // If the page type is not in the current order, nothing moves. The timer is already
            // cancelled, so the pager stays where it is.
            if (idx >= 0) {
                // set to the index of the desired page.
                viewPager.setCurrentItem(idx, false);
                // Shortly after, nudge all pages to repaint and make sure
                // the held page is fully visible.
                viewPager.postDelayed(() -> {
                    if (viewPager.getAdapter() != null) {
                        viewPager.getAdapter().notifyDataSetChanged();
                    }
                    // Posted again so the rebinding from notifyDataSetChanged has finished before
                    // the view is looked up.
                    viewPager.post(() -> {
                        View pv = getPageView(idx);
                        if (pv != null) {
                            // A page left partly faded by an earlier transition would otherwise
                            // show dimmed while held.
                            pv.setAlpha(1f);
                        }
                    });
                }, 400);
            }
        });
    }

    /** Start the auto-rotation of pages. */
    private void startPageRotation() {
        pageRotationRunnable = new Runnable() {
            @Override
            public void run() {
                // Rescheduling before the work keeps the timer alive whatever happens below. The
                // interval is read fresh on every tick.
                pageRotationHandler.postDelayed(this, DisplaySettingsConfig.getRotationInterval());
                if (viewPager.getAdapter() != null) {
                    int count = viewPager.getAdapter().getItemCount();
                    // A tick that lands while a transition is in flight is dropped, not queued.
                    if (count > 1 && transitioning == false) {
                        // Wraps around. With 4 pages, from position 3 the next is 0.
                        int next = (viewPager.getCurrentItem() + 1) % count;
                        transitionTo(next);
                    }
                }
            }
        };
        // The settings listener compares against this to decide whether the timer must be
        // restarted.
        rotationIntervalInUse = DisplaySettingsConfig.getRotationInterval();
        pageRotationHandler.postDelayed(pageRotationRunnable, rotationIntervalInUse);
    }
    
    /**
     * Abandon any in-flight page transition (used when the page set changes).
     */
    private void cancelTransition() {
        // Bumping the generation makes pending showFired runnables, the delayed fade start and old
        // fade end actions all ignore themselves.
        transitionGen++;
        ImageView fade = findViewById(R.id.fade_overlay);
        if (fade != null) {
            fade.animate().cancel();
            fade.setVisibility(View.GONE);
            fade.setImageDrawable(null);
        }
        // Without this reset, rotation would skip every later tick.
        transitioning = false;
    }

    /**
     * Switch from the currently shown page to {@code targetIndex}, without ever showing
     * a blank or half-painted page.
     */
    private void transitionTo(int targetIndex) {
        // Stays true until crossFadeTo finishes, bails out, or cancelTransition clears it.
        transitioning = true;
        final int gen = transitionGen;

        // showFired can be reached twice, by the page's callback and by the timeout. The
        // one-element array is a mutable flag the lambda can set, so only the first call proceeds.
        final boolean[] showStarted = {false};
        final Runnable showFired = () -> {
            if (showStarted[0] || gen != transitionGen) {
                return;
            }
            showStarted[0] = true;
            crossFadeTo(targetIndex);
        };

        // FragmentStateAdapter tags fragments "f" plus the item id, which here is the position.
        // Null means the fragment is not created yet, and the page is shown at once.
        Fragment frag = getSupportFragmentManager()
                .findFragmentByTag("f" + targetIndex);

        // prepareToShow is only async when the target fragment is a BoardFragment.
        // For other pages we show immediately
        if (frag instanceof BoardFragment) {
            // Posted before prepareToShow, so a page that never calls back is still shown after
            // 3000 ms. The runnable is not removed when the callback wins; the flag makes it a
            // no-op.
            pageRotationHandler.postDelayed(showFired, PREPARE_TIMEOUT_MS);
            ((BoardFragment) frag).prepareToShow(
                    viewPager.getWidth(), viewPager.getHeight(), showFired);
        } else {
            showFired.run();
        }
    }

    /**
     * Swap the ViewPager2 to target page while the pre-paint snapshot covers it,
     * then fade the snapshot away
     */
    private void crossFadeTo(int targetIndex) {
        // The target was chosen before any asynchronous wait, and the adapter may have shrunk
        // since. Clearing the guard lets rotation resume.
        if (viewPager.getAdapter() == null
                || targetIndex >= viewPager.getAdapter().getItemCount()) {
            transitioning = false;
            return;
        }

        ImageView fade = findViewById(R.id.fade_overlay);
        boolean covered = false;
        View current = getPageView(viewPager.getCurrentItem());
        if (fade != null && current != null
                && current.getWidth() > 0 && current.getHeight() > 0) {
            try {
                // create a new bitmap with the same size of the current page
                if (snapshot == null
                        || snapshot.getWidth() != current.getWidth()
                        || snapshot.getHeight() != current.getHeight()) {
                    // The bitmap is reused between transitions and reallocated only when the page
                    // size changes.
                    snapshot = android.graphics.Bitmap.createBitmap(
                            current.getWidth(), current.getHeight(),
                            android.graphics.Bitmap.Config.ARGB_8888);
                }
                // An opaque fill first, so transparent parts of the page don't let the pager show
                // through the overlay.
                snapshot.eraseColor(0xFF0E0C0B);
                current.draw(new android.graphics.Canvas(snapshot));
                // A cancelled ViewPropertyAnimator skips its end action, so an earlier fade cannot
                // hide this new snapshot.
                fade.animate().cancel();
                fade.setImageBitmap(snapshot);
                fade.setAlpha(1f);
                fade.setVisibility(View.VISIBLE);
                covered = true;
            } catch (Throwable t) {
                Log.w(TAG, "No snapshot for the page change", t);
            }
        }

        // set the current item to the target item in the pager
        viewPager.setCurrentItem(targetIndex, false);

        // The incoming page may still carry a partial alpha from a transformer or an interrupted
        // fade.
        View incoming = getPageView(targetIndex);
        if (incoming != null) {
            incoming.animate().cancel();
            incoming.setAlpha(1f);
        }

        // Without a snapshot there is nothing to fade, so the transition ends here.
        if (!covered) {
            transitioning = false;
            return;
        }
        final int gen = transitionGen;
        // defer the fade by 50ms before starting it
        fade.postDelayed(() -> {
            // A cancelTransition during the 50 ms wait means the overlay was already hidden and
            // cleared.
            if (gen != transitionGen) {
                return;
            }
            // Looked up again because the target may only be bound after the swap's layout pass.
            View reveal = getPageView(targetIndex);
            if (reveal != null) {
                reveal.setAlpha(1f);
            }
            fade.animate()
                    .alpha(0f)
                    .setDuration(FADE_MS)
                    .setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator())
                    .withEndAction(() -> {
                        fade.setVisibility(View.GONE);
                        fade.setImageDrawable(null); // release the bitmap
                        // Only the current generation may clear the guard. A stale fade ending
                        // after a newer transition started must not release it.
                        if (gen == transitionGen) {
                            transitioning = false;
                        }
                    })
                    .start();
        }, 50);
    }

    /** The View the ViewPager2 currently holds at this adapter position, or null. */
    private View getPageView(int position) {
        // Null for positions that are not bound, such as ones outside the offscreen limit or not
        // yet laid out.
        try {
            androidx.recyclerview.widget.RecyclerView rv =
                    (androidx.recyclerview.widget.RecyclerView) viewPager.getChildAt(0);
            if (rv != null) {
                androidx.recyclerview.widget.RecyclerView.ViewHolder vh =
                        rv.findViewHolderForAdapterPosition(position);
                if (vh != null) {
                    return vh.itemView;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
    
    /**
     * Update backgrounds for all active fragments when settings change.
     */
    private void updateAllFragmentBackgrounds() {
        try {
            // Get current page order
            List<String> pageOrder = DisplaySettingsConfig.getPageOrder();
            
            // Iterate through all active fragments and update their backgrounds
            for (int i = 0; i < pageOrder.size(); i++) {
                String pageType = pageOrder.get(i);
                // Indexes come from the current settings order, while tags follow the adapter's
                // positions. The two match only while the adapter's order equals the settings.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + i);
                
                if (fragment != null && fragment.getView() != null) {
                    // Update background for the fragment's root view;
                    // BoardFragment pages are skipped
                    if (!(fragment instanceof BoardFragment)) {
                        int bgRes = DisplaySettingsConfig.getBackgroundDrawable(this, pageType);
                        // 0 means no background resource for this page type, so the existing
                        // background is kept.
                        if (bgRes != 0) {
                            fragment.getView().setBackgroundResource(bgRes);
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error updating fragment backgrounds", e);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Re-acquire wake lock if needed
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // WakeLocks are reference-counted by default. Acquiring again while held would need two
        // releases, and onDestroy releases only once.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // Refresh display settings from server to get latest configuration
        DisplaySettingsConfig.refreshFromServer(this);
        // Start periodic refresh from backend every 5 minutes; onPause stops it
        startSettingsRefresh();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stop periodic refresh when app is not visible (save resources)
        if (settingsRefreshRunnable != null) {
            settingsRefreshHandler.removeCallbacks(settingsRefreshRunnable);
        }
    }
    
    /**
     * Start periodic refresh of display settings from server.
     * Refreshes every 5 minutes.
     */
    private void startSettingsRefresh() {
        // 5 × 60 × 1000 = 300000 ms. The first run comes one full interval after the start.
        final long REFRESH_INTERVAL_MS = 5 * 60 * 1000; // 5 minutes
        
        settingsRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Refresh display settings from server
                DisplaySettingsConfig.refreshFromServer(MainActivity.this);
                
                // Schedule next refresh
                settingsRefreshHandler.postDelayed(this, REFRESH_INTERVAL_MS);
            }
        };
        
        // Start the periodic refresh after initial delay
        settingsRefreshHandler.postDelayed(settingsRefreshRunnable, REFRESH_INTERVAL_MS);
    }
    
    /**
     * Hide system bars for fullscreen kiosk mode.
     * Uses modern Android 11+ APIs where available.
     */
    @SuppressWarnings("deprecation")
    private void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                // A swipe shows the bars only briefly, and they hide again by themselves.
                controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
            }
        } else {
            // Legacy approach for older versions
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }
    
    // Re-hide bars if the system shows them (after a swipe)
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs or bar swipes, and the bars may have come back by then.
        if (hasFocus) {
            hideSystemBars();
        }
    }
    
    /**
     * Maintain 16:9 aspect ratio on all screen sizes.
     * Centers the content with black letterbox or pillarbox bars as needed.
     */
    private void keepSixteenByNine() {
        View root = findViewById(android.R.id.content);
        
        // Set black background
        root.setBackgroundColor(0xFF000000);
        
        // Listen for layout changes and enforce 16:9
        root.addOnLayoutChangeListener((v, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int height = bottom - top;
            // Skips the zero-size layout pass.
            if (width <= 0 || height <= 0) return;
            
            // Calculate target dimensions for 16:9
            int targetWidth, targetHeight;
            // Cross-multiplying in long avoids float error and int overflow. For 2560×1080, 23040
            // > 17280, so the width becomes round(1080×16/9) = 1920.
            if (width * 9L > height * 16L) {
                // Screen is too wide - bars on left/right (pillarbox)
                targetHeight = height;
                targetWidth = Math.round(height * 16f / 9f);
            } else {
                // Screen is too tall - bars on top/bottom (letterbox)
                targetWidth = width;
                // For 1280×1024, 11520 ≤ 16384, so the height becomes round(1280×9/16) = 720.
                targetHeight = Math.round(width * 9f / 16f);
            }
            
            // Apply to ViewPager and fade overlay
            int[] idsToResize = { R.id.view_pager, R.id.fade_overlay };
            // The overlay must match the pager exactly, or the snapshot would not line up with the
            // page beneath it.
            for (int id : idsToResize) {
                View child = findViewById(id);
                if (child != null) {
                    // The cast assumes both views sit directly in a FrameLayout.
                    FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) child.getLayoutParams();
                    // Setting layout params triggers another layout and so this listener again.
                    // This check ends that loop.
                    if (lp.width != targetWidth || lp.height != targetHeight) {
                        lp.width = targetWidth;
                        lp.height = targetHeight;
                        lp.gravity = android.view.Gravity.CENTER;
                        // Posted so the change is applied after the current layout pass rather
                        // than during it.
                        child.post(() -> child.setLayoutParams(lp));
                    }
                }
            }
        });
    }
    
    /**
     * Let the update notice consume key events before the rest of the activity sees them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the key, so neither the activity nor the pages see it.
        if (updateNotice != null && updateNotice.onKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Let the update notice consume touch events before the rest of the activity sees them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A consumed touch never reaches the pager or its fragments.
        if (updateNotice != null && updateNotice.onTouch(ev)) return true;
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Refresh the update/loading bars whenever the update state changes.
     */
    private void refreshBars() {
        // Ask fragments to re-check bar visibility
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof BoardFragment) {
                ((BoardFragment) f).updateChrome();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop page rotation
        if (pageRotationRunnable != null) {
            pageRotationHandler.removeCallbacks(pageRotationRunnable);
        }
        // Stop settings refresh
        if (settingsRefreshRunnable != null) {
            settingsRefreshHandler.removeCallbacks(settingsRefreshRunnable);
        }
        // Stop update polling
        if (updateNotice != null) {
            updateNotice.stop();
        }
        // Unregister settings update listener
        DisplaySettingsConfig.setUpdateListener(null);
        // Releasing a reference-counted lock that is not held throws. Nulling it also stops
        // onResume from taking it again.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
