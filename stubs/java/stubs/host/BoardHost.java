/*
 * Stand-in for the Android TV that hosts the app: Robolectric plays the device. It starts the
 * launcher activity the way Android does, follows the activity that it starts (typing the
 * synagogue ID into the setup screen), lets app time pass so that pages rotate, and writes a
 * 1920x1080 PNG of the screen at every page change. It first starts the server stand-in
 * (stubs.server.BoardServer) with its sample data and points the app at it through board.api.url.
 * Tests call the same static methods from their own Robolectric runs.
 *
 * Options (system properties): board.id, board.seconds (app time, default 60), board.extras
 * (comma-separated key=value launch extras; true/false become booleans, digits ints),
 * board.screens (default target/screens).
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.galvevel.memorial.MainActivity;
import com.galvevel.memorial.R;
import com.galvevel.memorial.SetupActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.BoardServer;

public final class BoardHost {

    /** Robolectric's screen: 1920x1080 pixels, as the board's TV. */
    public static final String SCREEN = "w1920dp-h1080dp-land-mdpi";

    private BoardHost() {
    }

    public static void main(String[] args) throws IOException {
        BoardServer server = BoardServer.start(0, Paths.get("stubs/data"));
        System.setProperty("board.api.url", server.url());
        System.out.println("server: " + server.url());
        Result result;
        try {
            result = JUnitCore.runClasses(Session.class);
        } finally {
            server.stop();
        }
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One run of the app, as main starts it. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = SCREEN)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Session {
        @Test
        public void run() throws IOException {
            Intent launch = new Intent(Intent.ACTION_MAIN);
            for (String pair : System.getProperty("board.extras", "").split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    putExtra(launch, pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            MainActivity main = start(launch, System.getProperty("board.id"));
            if (main == null) {
                throw new IllegalStateException("the board did not start");
            }
            File screens = new File(System.getProperty("board.screens", "target/screens"));
            screens.mkdirs();
            long seconds = Long.parseLong(System.getProperty("board.seconds", "60"));
            int[] shown = {-1};
            int[] count = {0};
            advance(seconds * 1000, () -> {
                ViewPager2 pager = main.findViewById(R.id.view_pager);
                View fade = main.findViewById(R.id.fade_overlay);
                // A page counts as shown once its cross-fade has ended.
                if (pager.getCurrentItem() == shown[0] || fade.getVisibility() == View.VISIBLE) {
                    return;
                }
                shown[0] = pager.getCurrentItem();
                // A second for the page's background rendering.
                settle(() -> false, 20);
                String page = pageName(main, shown[0]);
                File png = new File(screens, String.format("%02d-%s.png", ++count[0], page));
                screenshot(main, png);
                System.out.println("page " + shown[0] + " " + page + ": " + png.getPath());
            });
        }
    }

    private static void putExtra(Intent intent, String key, String value) {
        if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else if (value.matches("\\d+")) {
            intent.putExtra(key, Integer.parseInt(value));
        } else {
            intent.putExtra(key, value);
        }
    }

    /**
     * Launches MainActivity with the intent's extras. When it sends the user to the setup screen,
     * types synagogueId there and presses Save, then follows the MainActivity that setup starts,
     * handing it the same launch extras. Returns the running board, or null when none runs
     * (no ID to type, or setup refused it).
     */
    public static MainActivity start(Intent launch, String synagogueId) {
        // The board's device is a TV.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        ActivityController<MainActivity> first =
                Robolectric.buildActivity(MainActivity.class, launch).create();
        MainActivity main = first.get();
        if (!main.isFinishing()) {
            return first.start().postCreate(null).resume().visible().get();
        }
        // As on a device, an activity that finishes in onCreate is destroyed, never resumed.
        first.destroy();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null || synagogueId == null) {
            return null;
        }
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        ((EditText) setup.findViewById(R.id.synagogue_id_input)).setText(synagogueId);
        setup.findViewById(R.id.save_button).performClick();
        idle(100);
        Intent board = shadowOf(setup).getNextStartedActivity();
        if (board == null) {
            return null;
        }
        board.putExtras(launch);
        return Robolectric.buildActivity(MainActivity.class, board).setup().get();
    }

    /**
     * Lets millis of app time pass in steps of 100 ms, giving the app's worker threads a moment
     * of real time in each, and calls afterStep after every step.
     */
    public static void advance(long millis, Runnable afterStep) {
        for (long t = 0; t < millis; t += 100) {
            idle(100);
            if (afterStep != null) {
                afterStep.run();
            }
        }
    }

    /** Lets app time pass as advance does until done holds, for at most maxMillis. */
    public static void advanceUntil(BooleanSupplier done, long maxMillis) {
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 100) {
            idle(100);
        }
    }

    /** Advances the main looper by millis of app time, after a short real pause. */
    public static void idle(long millis) {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Gives the app's background work, such as a page's rendering, real time in steps of 50 ms
     * (at most steps of them) until done holds, as a device's pace would, running what it posts
     * to the main thread, without letting app time pass.
     */
    public static void settle(BooleanSupplier done, int steps) {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The page fragment at a pager position, as FragmentStateAdapter tags it. */
    public static Fragment page(FragmentActivity activity, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    private static String pageName(FragmentActivity activity, int position) {
        Fragment f = page(activity, position);
        return f == null ? "page" + position : f.getClass().getSimpleName();
    }

    /** Draws the activity's whole window into a 1920x1080 PNG. */
    public static Bitmap screenshot(Activity activity, File png) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        if (png != null) {
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return bitmap;
    }
}
