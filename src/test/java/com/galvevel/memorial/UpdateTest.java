/*
 * Covers the app update flow against the server's versions.json, whose versionCode each test sets
 * relative to BuildConfig.VERSION_CODE. A newer version makes the board download the APK into its
 * external Downloads folder and commit a PackageInstaller session whose result broadcast goes to
 * InstallResultReceiver. A second start within the day only offers the update in the page's bar,
 * and the OK key opens a dialog whose install button downloads and commits again. An equal version
 * hides the status and opens no session. The receiver test sends results by hand: pending user
 * action starts the carried confirm intent, success relaunches MainActivity.
 */
package com.galvevel.memorial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import stubs.host.BoardHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = BoardHost.SCREEN)
public class UpdateTest {

    @Test
    public void aNewerVersionInstallsAtOnceAndWithinADayIsOfferedInTheBarInstead() throws IOException {
        TestServer.url();
        // One above the built versionCode, so the check sees a newer version.
        serve(BuildConfig.VERSION_CODE + 1);
        Application app = RuntimeEnvironment.getApplication();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Types synagogue ID "1" into setup if the board is sent there.
        MainActivity main = BoardHost.start(new Intent(Intent.ACTION_MAIN), "1");
        // Robolectric's installer sends the session's result as soon as it is committed.
        BoardHost.advanceUntil(() -> installResults().size() == 1, 30_000);
        // The APK must hold exactly the bytes of the file the server hands out from the data copy.
        File apk = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-update.apk");
        assertArrayEquals(Files.readAllBytes(TestServer.data.resolve("app-update.apk")),
                Files.readAllBytes(apk.toPath()));
        // The session installs over this app's own package.
        assertEquals(app.getPackageName(), installer.getAllSessions().get(0).getAppPackageName());
        Intent result = installResults().get(0);
        // The only broadcast so far is the install result, aimed at the app's receiver.
        assertEquals(UpdateChecker.InstallResultReceiver.class.getName(),
                result.getComponent().getClassName());
        // Mutable, so that the installer can fill in its status.
        assertNotNull(PendingIntent.getBroadcast(app, 0, result,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        // Not replaced, the app starts again within the day: the bar offers the same version.
        MainActivity again = BoardHost.start(new Intent(Intent.ACTION_MAIN), "1");
        // Page 0's fragment, found by the tag FragmentStateAdapter gives it.
        BoardFragment page = (BoardFragment) BoardHost.page(again, 0);
        BoardHost.advanceUntil(() -> !page.board.chrome.update.isEmpty(), 30_000);
        assertEquals("יש גרסה חדשה · לחצו OK", page.board.chrome.update);
        // Still one session: this start offered the update and committed nothing.
        assertEquals(1, installer.getAllSessions().size());
        // A down and up of DPAD_CENTER, the remote's OK, opens the update dialog.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button install = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("הורדה והתקנה עכשיו", install.getText().toString());
        // With the old APK gone, its return proves the button downloads again.
        assertTrue(apk.delete());
        install.performClick();
        // The second commit's result is the second broadcast.
        BoardHost.advanceUntil(() -> installResults().size() == 2, 30_000);
        assertTrue(apk.exists());
        assertEquals(2, installer.getAllSessions().size());
    }

    @Test
    public void anEqualVersionShowsNothing() throws IOException {
        TestServer.url();
        // Same versionCode as the build, so no update is offered.
        serve(BuildConfig.VERSION_CODE);
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = BoardHost.start(new Intent(Intent.ACTION_MAIN), "1");
        TextView status = main.findViewById(R.id.update_status_text);
        // The check has answered once the status says the app is up to date.
        BoardHost.advanceUntil(
                () -> status.getText().toString().equals("האפליקציה מעודכנת"), 30_000);
        // A further 2.5 s, after which the status box is expected to be hidden.
        BoardHost.advance(2500, null);
        assertEquals(View.GONE, main.findViewById(R.id.update_status_container).getVisibility());
        // The bar's update text stays empty.
        assertEquals("", ((BoardFragment) BoardHost.page(main, 0)).board.chrome.update);
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void theInstallResultAsksTheUserWhenNeededAndRelaunchesTheAppOnSuccess() {
        TestServer.url();
        Application app = RuntimeEnvironment.getApplication();
        // The confirm intent travels in EXTRA_INTENT; the receiver is expected to start it.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Sent straight to the receiver by class, with no session behind it.
        app.sendBroadcast(new Intent("com.galvevel.memorial.INSTALL_COMPLETE")
                .setClass(app, UpdateChecker.InstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // Runs the receiver, which is delivered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        // A success status relaunches the board.
        app.sendBroadcast(new Intent("com.galvevel.memorial.INSTALL_COMPLETE")
                .setClass(app, UpdateChecker.InstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    }

    /** Makes the server stand-in offer this versionCode. */
    private static void serve(int versionCode) throws IOException {
        // Edits the temp data copy; the server reads versions.json anew on each request.
        // replaceFirst rewrites only the first "versionCode": followed by digits, and the pattern
        // expects exactly one space after the colon.
        Path versions = TestServer.data.resolve("versions.json");
        Files.writeString(versions, Files.readString(versions)
                .replaceFirst("\"versionCode\": \\d+", "\"versionCode\": " + versionCode));
    }

    /** The install results sent to the app so far. */
    private static List<Intent> installResults() {
        // Every broadcast sent through the application so far, in order; the tests count them to
        // see install results arrive.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }
}
