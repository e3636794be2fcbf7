/*
 * Checks for newer builds through UpdateChecker, hands a new version to the checker's installer
 * once per retry window, and otherwise shows a clickable notice in the status bars. After start(),
 * a self-rescheduling runnable on a main-looper handler re-checks every six hours, and stop()
 * cancels everything posted. Checker callbacks are moved onto the UI thread, where
 * siteUpdateAvailable stores the version fields that showNotice and showDialog read. The static
 * barText is shared with the bar drawing through refreshBars, and while it is non-empty onKey and
 * onTouch consume input and open the dialog.
 */
package com.galvevel.memorial;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

public class UpdateNotice {
    private static final String TAG = "UpdateNotice";

    /**
     * Six hours is 21,600,000 ms between checks.
     */
    private static final long CHECK_EVERY_MS = 6 * 60 * 60 * 1000L;
      /**
       * If the same version code was attempted within this window, the notice is shown instead of
       * installing again.
       */
      private static final long AUTO_RETRY_MS = 24 * 60 * 60 * 1000L;
      /**
       * If nothing hides the notice within this time after an install starts, showNoticeRunnable
       * brings it back.
       */
      private static final long INSTALL_GRACE_MS = 15 * 60 * 1000L;
      private static final long DIALOG_TIMEOUT_MS = 2 * 60 * 1000L;
      /**
       * playUpdateInfo ignores a Play update that has been known for fewer days than this.
       */
      private static final int PLAY_GRACE_DAYS = 2;
      private static final String PREFS = "app_updates";
      private static final String PLAY_STORE = "com.android.vending";

    private final AppCompatActivity activity;
    private final UpdateChecker checker;
    private final UpdateStatusView status;
    private final Runnable refreshBars;
	private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so that removeCallbacks can cancel the grace timer posted by
     * installNow.
     */
    private final Runnable showNoticeRunnable = this::showNotice;

    /**
     * Posts itself again after each run, so the single post in start() keeps checks going until
     * stop() clears the handler.
     */
    private final Runnable periodicCheck = new Runnable() {
        @Override
		public void run() {
            check(true);
            handler.postDelayed(this, CHECK_EVERY_MS);
        }
    };

    /**
     * Posted when the dialog opens, so an unattended dialog closes itself after DIALOG_TIMEOUT_MS.
     */
    private final Runnable closeDialog = () -> {
        if (this.dialog != null && this.dialog.isShowing()) this.dialog.dismiss();
	};

    /**
     * A null newName means no update is known, and both the notice and the dialog stay suppressed.
     */
    private int newCode;
    private String newName, releaseNotes, downloadUrl;
    /**
     * Set from installNow until the next showNotice or hideNotice, and it keeps
     * siteUpdateAvailable from re-showing the notice.
     */
    private boolean installing;
  private AlertDialog dialog;

    /**
     * An empty value means no notice, and touch and key events then pass through.
     */
    static volatile String barText = "";

public UpdateNotice(AppCompatActivity activity, UpdateStatusView status, Runnable refreshBars) {
        this.activity = activity;
        this.status = status;
        this.refreshBars = refreshBars;
        // Cleared so that a new instance does not inherit the notice left by an earlier one.
        barText = "";
        this.checker = new UpdateChecker(activity);
        // A null status text hides the status view, and any other text shows it.
        checker.setStatusCallback(text -> activity.runOnUiThread(() -> {
			if (text == null) status.hide();
			else status.show(text);
		}));
	}

    public void start() {
        // The first check runs in the foreground, and every periodic check runs with background
        // set to true.
        check(false);
        handler.postDelayed(periodicCheck, CHECK_EVERY_MS);
    }

    public void stop() {
        // A null token removes every pending runnable: the periodic check, the grace timer and the
        // dialog auto-close.
        handler.removeCallbacksAndMessages(null);
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		if (checker != null) checker.cleanup();
	}

    public boolean onKey(KeyEvent event) {
        if (barText.isEmpty()) return false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER,
                 KeyEvent.KEYCODE_ENTER,
                 KeyEvent.KEYCODE_BUTTON_A,
                 KeyEvent.KEYCODE_BUTTON_SELECT,
                 KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                // Both the down and up events of a confirm key are consumed, but only the up event
                // opens the dialog, so one press opens it once.
                if (event.getAction() == KeyEvent.ACTION_UP) showDialog();
                return true;
            }
        }
        return false;
    }

    public boolean onTouch(MotionEvent event) {
        if (barText.isEmpty()) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) showDialog();
        return true;
	}

    private void check(boolean background) {
        checkSite(background);
	}

	private void checkSite(boolean background) {
        checker.checkForUpdate(background, new UpdateChecker.UpdateCallback() {
            @Override
			public void onUpdateAvailable(int code, String name, String notes, String url) {
                activity.runOnUiThread(() -> siteUpdateAvailable(code, name, notes, url));
			}

            @Override
			public void onNoUpdateAvailable() {
                activity.runOnUiThread(UpdateNotice.this::hideNotice);
			}

            @Override
			public void onError(String message) {
                Log.w(TAG, "Update check failed: " + message);
                // A failed check hides only the status text and leaves any notice already shown.
                activity.runOnUiThread(status::hide);
			}
        });
	}

	private void siteUpdateAvailable(int code, String name, String notes, String url) {
        newCode = code;
        // An empty name falls back to "1." plus the code, so code 42 gives "1.42".
        newName = name.isEmpty() ? "1." + code : name;
        releaseNotes = notes;
        downloadUrl = url;
        // Install automatically unless this version was already tried within the retry window.
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// triedAt counts only when the stored triedCode matches this code; otherwise tried is 0
		// and age is the whole clock value, which is far past the window. For example, a try 3
		// hours ago gives an age of 10,800,000, which is under 86,400,000, so the notice is shown.
		// A negative age from a clock set backwards falls through to install.
		long tried = prefs.getInt("triedCode", 0) == code ? prefs.getLong("triedAt", 0) : 0;
      long age = System.currentTimeMillis() - tried;
      if (age >= 0 && age < AUTO_RETRY_MS) {
          if (!installing) showNotice();
          return;
	  }
        installNow();
    }

    private void installNow() {
        // The attempt is recorded first so that a check within the retry window shows the notice
        // instead of installing again.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("triedCode", newCode)
                .putLong("triedAt", System.currentTimeMillis())
				.apply();
        hideNotice();
        Log.d(TAG, "Installing " + newName);
        checker.install(downloadUrl, newName);
        // Set after hideNotice because hideNotice clears it.
        installing = true;
        handler.postDelayed(showNoticeRunnable, INSTALL_GRACE_MS);
      }

    private void checkPlay() {
        try {
            AppUpdateManagerFactory.create(activity).getAppUpdateInfo()
                    .addOnSuccessListener(this::playUpdateInfo)
                    .addOnFailureListener(error ->
                            Log.w(TAG, "Google Play update check failed", error));
        } catch (Exception error) {
            Log.w(TAG, "Google Play update check failed", error);
        }
    }

    private void playUpdateInfo(AppUpdateInfo info) {
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
            hideNotice();
            return;
        }
        Integer staleness = info.clientVersionStalenessDays();
        Log.d(TAG, "Google Play has " + info.availableVersionCode()
                + ", known for " + staleness + " days");
        // A null staleness passes through. One day is below the two-day grace, so the method
        // returns and leaves the current state unchanged.
        if (staleness != null && staleness < PLAY_GRACE_DAYS) return;
        newCode = info.availableVersionCode();
        newName = "1." + newCode;
        releaseNotes = null;
        downloadUrl = null;
        showNotice();
    }

    private void showNotice() {
        // The notice is now shown directly, so the pending grace timer is no longer needed.
        handler.removeCallbacks(showNoticeRunnable);
        installing = false;
        if (newName == null) return;
        status.hide();
        // Leanback devices get a prompt to press OK, and other devices get a prompt to tap the
        // screen.
        setBarText(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                ? "יש גרסה חדשה · לחצו OK"
                : "יש גרסה חדשה · הקישו על המסך");
    }

  private void setBarText(String text) {
        // An unchanged text skips refreshBars, so repeated identical results do not redraw the
        // bars.
        if (text.equals(barText)) return;
        barText = text;
	  refreshBars.run();
	}

	private void hideNotice() {
        handler.removeCallbacks(showNoticeRunnable);
        installing = false;
        setBarText("");
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
	}

    private void showDialog() {
        if (newName == null || activity.isFinishing()) return;
        // An open dialog is left as it is rather than stacking a second one.
        if (dialog != null && dialog.isShowing()) return;

        // The version name stays empty if the package lookup fails.
        String current = "";
        try {
            current = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        StringBuilder message = new StringBuilder();
        message.append("בטלוויזיה מותקנת עכשיו גרסה ").append(current).append('.');
        if (releaseNotes != null && !releaseNotes.trim().isEmpty()) {
            message.append("\n\nמה חדש: ").append(releaseNotes.trim());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("יש גרסה חדשה: " + newName)
                .setNegativeButton("לא עכשיו", null);
        builder.setPositiveButton("הורדה והתקנה עכשיו", (d, which) -> installNow());
        // The store button and its extra note are added only when some activity resolves the store
        // intent.
        if (storeAvailable()) {
            builder.setNeutralButton("פתיחה בחנות", (d, which) -> openStore());
            message.append("\n\nבחנות: כדי לעבור לגרסה מהחנות, קודם מסירים את האפליקציה הזו, ואחרי ההתקנה מהחנות מקלידים שוב את מספר בית הכנסת.");
        }
        builder.setMessage(message.toString());

        dialog = builder.create();
        // The right-to-left layout and the focus on the positive button, for D-pad use, need the
        // shown window.
        dialog.setOnShowListener(d -> {
			if (dialog.getWindow() != null)
				dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (positive != null) positive.requestFocus();
		});
		// Any dismissal cancels the auto-close so that a stale close cannot dismiss a dialog
		// opened later.
		dialog.setOnDismissListener(d -> handler.removeCallbacks(closeDialog));
		dialog.show();
        handler.postDelayed(closeDialog, DIALOG_TIMEOUT_MS);
    }

    private Intent storeIntent() {
        // The market URI is pinned to the Play Store package when that package is installed;
        // otherwise any handler of the URI may open it.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which leaves
            // the intent unpinned.
            activity.getPackageManager().getPackageInfo(PLAY_STORE, 0);
            intent.setPackage(PLAY_STORE);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return intent;
    }

    private boolean storeAvailable() {
        return storeIntent().resolveActivity(activity.getPackageManager()) != null;
    }

  private void openStore() {
      try {
          activity.startActivity(storeIntent());
      } catch (ActivityNotFoundException error) {
          Log.w(TAG, "No app store", error);
          Toast.makeText(activity,
                  "אין חנות אפליקציות בטלוויזיה הזו",
                  Toast.LENGTH_LONG).show();
      }
  }
}
