/*
 * Checks a server endpoint for a newer versionCode, downloads the advertised APK over HTTP into
 * app-specific storage, keeps a copy in the public Downloads folder and hands the file to the
 * platform installer. A caller runs checkForUpdate and gets the result on a background thread
 * through UpdateCallback. On onUpdateAvailable it passes the download URL and version name to
 * install, which checks connectivity and then downloads, verifies and installs on a worker thread.
 * installApk chooses between a PackageInstaller session, whose result arrives in the static
 * InstallResultReceiver, and an install Intent; the static packageInstallerInProgress flag links
 * the two and drives a 5 s fallback to the Intent. Progress and errors go out as text through the
 * optional UpdateStatusCallback, where null means hide. A DownloadManager path (receiver and
 * polling) keyed on downloadId leads to the same install methods and acts only when downloadId is
 * not -1; cleanup stops it.
 */
package com.galvevel.memorial;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class UpdateChecker {
    
    private static final String TAG = "UpdateChecker";
    /**
     * Appended to apiBaseUrl exactly as written, with no handling of a trailing or missing slash
     * on the base.
     */
    private static final String UPDATE_CHECK_PATH = "/api/public/app-version";
    
    /**
     * Held for the life of this object and used for package lookups, system services, file
     * directories, receivers and starting install activities.
     */
    private Context context;
    private String apiBaseUrl;
    /**
     * A value of -1 means no DownloadManager download is tracked: the receiver matches broadcasts
     * against this id, and polling and checkDownloadStatus return at once while it is -1.
     */
    private long downloadId = -1;
    /**
     * Kept in a field so that cleanup can unregister it; the receiver also unregisters itself
     * after it handles a matching download.
     */
    private BroadcastReceiver downloadReceiver;
    // Static, so that InstallResultReceiver can clear it when the installer answers.
    private static boolean packageInstallerInProgress = false;
    /**
     * The APK that the 5 s fallback in installApk passes to installApkWithIntent if the
     * PackageInstaller never answers; it is cleared again when installApkWithPackageInstaller
     * returns false.
     */
    private File pendingApkFile = null;
    /**
     * Main-thread handler for DownloadManager polling; cleanup sets it to null, which also stops
     * the polling runnable from posting itself again.
     */
    private Handler statusCheckHandler;
    private Runnable statusCheckRunnable;
    /**
     * Optional receiver of status text, where null means hide the status. It is called from worker
     * threads (check, download, install) as well as from the main-thread handlers.
     */
    private UpdateStatusCallback statusCallback;
    /**
     * Bound to the main looper, so hide requests run on the main thread whichever thread scheduled
     * them.
     */
    private Handler hideStatusHandler;
    /**
     * Only the latest hide request is pending: scheduleHideStatus removes this runnable before it
     * replaces it.
     */
    private Runnable hideStatusRunnable;
    
    /**
     * Receives a status text to show, or null to hide the current one.
     */
    public interface UpdateStatusCallback {
        void onStatusUpdate(String status);
    }
    
    /**
     * For checkForUpdate, exactly one of these methods is called per check, and it is called on
     * the background thread that the check runs on, not on the main thread.
     */
    public interface UpdateCallback {
        void onUpdateAvailable(int versionCode, String versionName, String releaseNotes, String downloadUrl);
        void onNoUpdateAvailable();
        void onError(String error);
    }
    
    /**
     * The constructor reads the API base URL once, so later changes to that setting don't reach an
     * existing instance.
     */
    public UpdateChecker(Context context) {
        this.context = context;
        this.apiBaseUrl = ApiConfig.getApiBaseUrl(context);
        hideStatusHandler = new Handler(Looper.getMainLooper());
    }
    
    public void setStatusCallback(UpdateStatusCallback callback) {
        this.statusCallback = callback;
    }
    
    /**
     * Restarts a 10 s countdown to hide the status. A second call within that time cancels the
     * first, so the status stays visible 10 s after the most recent error or install step. For
     * example, calls at 0 s and 4 s give a single hide at 14 s.
     */
    private void scheduleHideStatus() {
        if (hideStatusRunnable != null) {
            hideStatusHandler.removeCallbacks(hideStatusRunnable);
        }
        hideStatusRunnable = new Runnable() {
            @Override
            public void run() {
                if (statusCallback != null) {
                    statusCallback.onStatusUpdate(null); // Hide status
                }
            }
        };
        hideStatusHandler.postDelayed(hideStatusRunnable, 10000); // Hide after 10 seconds
    }
    
    /**
     * Performs a single GET on a new thread and compares the server's versionCode with the
     * installed one. silent only suppresses the status texts; the UpdateCallback is still invoked
     * for an update, no update or any error. Missing versionCode or downloadUrl keys, a non-JSON
     * body, timeouts and package lookup failures all end in onError.
     */
    public void checkForUpdate(boolean silent, UpdateCallback callback) {
        new Thread(() -> {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
                // The integer versionCode is what gets compared with the server; versionName is
                // only logged.
                int currentVersionCode = packageInfo.versionCode;
                String currentVersionName = packageInfo.versionName;
                
                Log.d(TAG, "=== UPDATE CHECK START ===");
                Log.d(TAG, "Current version: " + currentVersionName + " (" + currentVersionCode + ")");
                Log.d(TAG, "API Base URL: " + apiBaseUrl);
                
                if (statusCallback != null && !silent) {
                    statusCallback.onStatusUpdate("בודק עדכונים...");
                }
                
                // Check online version
                String urlString = apiBaseUrl + UPDATE_CHECK_PATH;
                Log.d(TAG, "Checking URL: " + urlString);
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // The connection must open within 5000 ms and each read must complete within 10000
                // ms; exceeding either throws a timeout that the catch below turns into onError.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Content-Type", "application/json");
                
                // This extra header is sent only when the base URL contains the host keyword
                // tested here; other servers get the plain request.
                if (apiBaseUrl.contains("ngrok")) {
                    connection.setRequestProperty("ngrok-skip-browser-warning", "true");
                }
                
                // getResponseCode sends the request and waits for the status line; connection
                // failures are thrown from here into the catch.
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "Server response code: " + responseCode);
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    // readLine drops line breaks, so the body is joined into one line before
                    // parsing; JSON tolerates this outside string values.
                    while ((responseLine = reader.readLine()) != null) {
                        response.append(responseLine);
                    }
                    reader.close();
                    
                    String responseBody = response.toString();
                    Log.d(TAG, "Server response: " + responseBody);
                    
                    JSONObject json = new JSONObject(responseBody);
                    // getInt and getString throw JSONException when the key is missing or has the
                    // wrong type, which ends the check in onError; versionName and releaseNotes
                    // default to an empty string.
                    int latestVersionCode = json.getInt("versionCode");
                    String latestVersionName = json.optString("versionName", "");
                    String downloadUrl = json.getString("downloadUrl");
                    String releaseNotes = json.optString("releaseNotes", "");
                    
                    Log.d(TAG, "Latest version: " + latestVersionName + " (" + latestVersionCode + ")");
                    Log.d(TAG, "Download URL: " + downloadUrl);
                    
                    // A strictly greater code counts as an update. For example, with an installed
                    // code of 12, a server code of 13 reports an update, while 12 or 11 report the
                    // app as up to date.
                    if (latestVersionCode > currentVersionCode) {
                        Log.d(TAG, "=== NEW VERSION AVAILABLE ===");
                        Log.d(TAG, "Current: " + currentVersionCode + " -> Latest: " + latestVersionCode);
                        if (callback != null) {
                            callback.onUpdateAvailable(latestVersionCode, latestVersionName, releaseNotes, downloadUrl);
                        }
                    } else {
                        Log.d(TAG, "App is up to date (current: " + currentVersionCode + ", latest: " + latestVersionCode + ")");
                        // Show success message briefly
                        if (statusCallback != null && !silent) {
                            statusCallback.onStatusUpdate("האפליקציה מעודכנת");
                            // Clear status after 2 seconds
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                statusCallback.onStatusUpdate(null);
                            }, 2000);
                        }
                        if (callback != null) {
                            callback.onNoUpdateAvailable();
                        }
                    }
                } else {
                    Log.w(TAG, "Failed to check for updates: HTTP " + responseCode);
                    // Show error to user
                    if (statusCallback != null && !silent) {
                        statusCallback.onStatusUpdate("שגיאה בבדיקת עדכונים");
                        scheduleHideStatus();
                    }
                    if (callback != null) {
                        callback.onError("Failed to check for updates");
                    }
                }
                
                // Reached only when nothing above threw; the exception path doesn't disconnect.
                connection.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Error checking for updates", e);
                if (statusCallback != null && !silent) {
                    statusCallback.onStatusUpdate("שגיאה בבדיקת עדכונים");
                    scheduleHideStatus();
                }
                if (callback != null) {
                    callback.onError("Error checking for updates: " + e.getMessage());
                }
            }
        }).start();
    }
    
    /**
     * Public entry for starting the download once the caller has a URL from onUpdateAvailable. The
     * checks in downloadAndInstall run on the calling thread, and only the transfer moves to a
     * worker thread.
     */
    public void install(String downloadUrl, String versionName) {
        if (statusCallback != null) {
            statusCallback.onStatusUpdate("מתחיל הורדה...");
        }
        downloadAndInstall(downloadUrl, versionName);
    }
    
    /**
     * Resolves the target file, removes any earlier copy, logs free space, returns with an error
     * status if no network is active, and otherwise starts downloadFileDirectly on a new thread.
     * The file name is fixed, so each download replaces the previous one.
     */
    private void downloadAndInstall(String downloadUrl, String versionName) {
        try {
            Log.d(TAG, "=== DOWNLOAD START ===");
            Log.d(TAG, "Download URL: " + downloadUrl);
            
            String fileName = "app-update.apk";
            File apkFile;
            
            // Both branches stay inside the app-specific external Downloads directory; only API
            // 29+ writes to it directly, while older versions use an "updates" subfolder that is
            // created on demand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ - Use app's Downloads directory
                File downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                apkFile = new File(downloadsDir, fileName);
                // If external storage is unavailable, getExternalFilesDir returns null and this
                // call throws; the outer catch then reports a download error.
                Log.d(TAG, "Android 10+: Using Downloads directory: " + downloadsDir.getAbsolutePath());
            } else {
                // Older Android - Use app's Downloads subfolder
                File downloadsDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates");
                if (!downloadsDir.exists()) {
                    downloadsDir.mkdirs();
                }
                apkFile = new File(downloadsDir, fileName);
                Log.d(TAG, "Older Android: Using updates subfolder: " + downloadsDir.getAbsolutePath());
            }
            
            Log.d(TAG, "APK file path: " + apkFile.getAbsolutePath());
            
            // Delete old file if exists
            if (apkFile.exists()) {
                long oldSize = apkFile.length();
                boolean deleted = apkFile.delete();
                Log.d(TAG, "Old APK exists (size: " + oldSize + " bytes), deleted: " + deleted);
            }
            
            // Check available storage space
            File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (storageDir != null) {
                long freeSpace = storageDir.getFreeSpace();
                Log.d(TAG, "Available storage space: " + freeSpace + " bytes (" + (freeSpace / 1024 / 1024) + " MB)");
                // The threshold is 50 * 1024 * 1024 = 52,428,800 bytes. Falling below it only logs
                // a warning, and the download still goes ahead.
                if (freeSpace < 50 * 1024 * 1024) { // Less than 50MB
                    Log.w(TAG, "Low storage space warning");
                }
            }
            
            // Check network availability
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, and isConnected
            // is only asked when it is not null.
            android.net.NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            Log.d(TAG, "Network connected: " + isConnected);
            
            // Without a network no thread starts and no callback fires apart from the error status
            // and its 10 s hide.
            if (!isConnected) {
                Log.e(TAG, "No network connection available!");
                if (statusCallback != null) {
                    statusCallback.onStatusUpdate("שגיאה: אין חיבור לאינטרנט");
                    scheduleHideStatus();
                }
                return;
            }
            
            // Download in a new background thread
            Log.d(TAG, "Starting direct download in background thread...");
            // The network transfer runs off the calling thread. apkFile is effectively final,
            // which lets the lambda capture it; versionName is only used for the public copy's
            // file name.
            new Thread(() -> {
                try {
                    downloadFileDirectly(downloadUrl, apkFile, versionName);
                } catch (Exception e) {
                    Log.e(TAG, "Error in download thread", e);
                    e.printStackTrace();
                    if (statusCallback != null) {
                        statusCallback.onStatusUpdate("שגיאה בהורדה: " + e.getMessage());
                        scheduleHideStatus();
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, "Error downloading update", e);
            if (statusCallback != null) {
                statusCallback.onStatusUpdate("שגיאה בהורדה");
                scheduleHideStatus();
            }
        }
    }
    
    /**
     * Runs on the download thread and performs the whole pipeline in order: HTTP GET, streaming to
     * apkFile with progress, existence and non-empty checks, the public copy, and then installApk
     * on this same thread. Every failure ends in a status text followed by a 10 s hide.
     */
    private void downloadFileDirectly(String downloadUrl, File apkFile, String versionName) {
        try {
            Log.d(TAG, "=== DIRECT DOWNLOAD START ===");
            Log.d(TAG, "Download URL: " + downloadUrl);
            Log.d(TAG, "Target file: " + apkFile.getAbsolutePath());
            
            if (statusCallback != null) {
                statusCallback.onStatusUpdate("מוריד עדכון...");
            }
            
            URL url = new URL(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The timeouts are longer than for the version check: 30000 ms to connect and 60000 ms
            // for each single read. The read timeout is not a limit on the whole transfer.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            
            // Like the version check, the extra headers, here including a browser-like User-Agent
            // built from the OS release, are sent only when the URL contains the host keyword.
            if (downloadUrl.contains("ngrok")) {
                connection.setRequestProperty("ngrok-skip-browser-warning", "true");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ") AppleWebKit/537.36");
            }
            
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "Response code: " + responseCode);
            
            // Any code other than 200, including a 3xx that the connection did not follow, ends
            // the flow here and leaves apkFile absent.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Server returned error: " + responseCode);
                if (statusCallback != null) {
                    statusCallback.onStatusUpdate("שגיאה: שרת החזיר " + responseCode);
                    scheduleHideStatus();
                }
                connection.disconnect();
                return;
            }
            
            // getContentLength returns an int that is -1 when the length is unknown or does not
            // fit an int. After widening to long, a value of 0 or less selects the per-megabyte
            // progress branch below.
            long fileSize = connection.getContentLength();
            Log.d(TAG, "File size: " + fileSize + " bytes");
            
            // Ensure parent directory exists
            File parentDir = apkFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            
            // Download file
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(apkFile)) {
                byte[] buffer = new byte[8192];
                long totalBytes = 0;
                int bytesRead;
                
                while ((bytesRead = input.read(buffer)) != -1) {
                    totalBytes += bytesRead;
                    output.write(buffer, 0, bytesRead);
                    
                    // Update progress whenever it is at a multiple of 10%
                    if (fileSize > 0) {
                        // The multiplication is done on long values before dividing. For example,
                        // with fileSize 1,000,000 and totalBytes 101,000 this gives 10100000 /
                        // 100000 = 10, which is reported.
                        int progress = (int) (totalBytes * 100 / fileSize);
                        // The check runs for each 8192-byte chunk, so a percentage can match on
                        // several consecutive chunks. For example, with fileSize 2,000,000 one
                        // percent is 20,000 bytes, about two or three chunks, so 10% may be posted
                        // two or three times. Each report is a separate post to the main thread.
                        if (progress % 10 == 0 || progress == 100) {
                            Log.d(TAG, "Download progress: " + progress + "% (" + totalBytes + "/" + fileSize + " bytes)");
                            if (statusCallback != null) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    statusCallback.onStatusUpdate("מוריד עדכון... " + progress + "%");
                                });
                            }
                        }
                    } else {
                        // If file size unknown, update based on bytes downloaded
                        // Every MB crossed
                        if (totalBytes / (1024 * 1024) > (totalBytes - bytesRead) / (1024 * 1024)) {
                            Log.d(TAG, "Downloaded: " + (totalBytes / 1024 / 1024) + " MB");
                            if (statusCallback != null) {
                                final long mbDownloaded = totalBytes / 1024 / 1024;
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    statusCallback.onStatusUpdate("מוריד עדכון... " + mbDownloaded + " MB");
                                });
                            }
                        }
                    }
                }
                
                // Flushes before the streams close, so the length checks below see every written
                // byte.
                output.flush();
                Log.d(TAG, "Download completed: " + totalBytes + " bytes");
            }
            connection.disconnect();
            
            // Verify file
            if (!apkFile.exists()) {
                Log.e(TAG, "Downloaded file does not exist!");
                if (statusCallback != null) {
                    statusCallback.onStatusUpdate("שגיאה: קובץ לא נוצר");
                    scheduleHideStatus();
                }
                return;
            }
            
            long actualFileSize = apkFile.length();
            Log.d(TAG, "File size on disk: " + actualFileSize + " bytes");
            
            // A 200 response with an empty body produces a zero-length file, which is rejected
            // here before any copy or install.
            if (actualFileSize == 0) {
                Log.e(TAG, "Downloaded file is empty!");
                if (statusCallback != null) {
                    statusCallback.onStatusUpdate("שגיאה: קובץ ריק");
                    scheduleHideStatus();
                }
                return;
            }
            
            // Also copy to public Downloads
            copyToPublicDownloads(apkFile, versionName);
            
            // Update status
            if (statusCallback != null) {
                statusCallback.onStatusUpdate("מתקין עדכון...");
                // Starts a 10 s hide countdown; the status updates in installApk that end with
                // scheduleHideStatus restart it.
                scheduleHideStatus();
            }
            
            // Install immediately
            installApk(apkFile);
            
        } catch (Exception e) {
            Log.e(TAG, "Error downloading file directly", e);
            e.printStackTrace();
            if (statusCallback != null) {
                statusCallback.onStatusUpdate("שגיאה בהורדה: " + e.getMessage());
                scheduleHideStatus();
            }
        }
    }
    
    /**
     * Registers a receiver for the system download-complete broadcast. The receiver reacts only
     * when the broadcast's id equals downloadId, prefers the DownloadManager URI for install, and
     * otherwise looks for a non-empty file at apkFile or at the fixed app-update.apk path for this
     * Android version. Registration errors are only logged.
     */
    private void registerDownloadReceiver(File apkFile) {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without the id extra yield -1 and take the mismatch branch unless
                // downloadId is also -1.
                long downloadedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Log.d(TAG, "=== DOWNLOAD RECEIVER TRIGGERED ===");
                Log.d(TAG, "Received download ID: " + downloadedId + ", Expected: " + downloadId);
                
                if (downloadedId == downloadId) {
                    Log.d(TAG, "Download completed, checking file...");
                    
                    if (statusCallback != null) {
                        statusCallback.onStatusUpdate("בודק קובץ...");
                    }
                    
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    
                    // Try to get URI from DownloadManager
                    Uri downloadedUri = downloadManager.getUriForDownloadedFile(downloadId);
                    Log.d(TAG, "DownloadManager URI: " + downloadedUri);
                    
                    // Query download status
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    android.database.Cursor cursor = downloadManager.query(query);
                    // If the id is unknown to DownloadManager, moveToFirst is false and the status
                    // query is skipped; the cursor is still closed.
                    if (cursor.moveToFirst()) {
                        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int totalSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        int bytesDownloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        
                        int status = cursor.getInt(statusIndex);
                        long totalSize = cursor.getLong(totalSizeIndex);
                        long bytesDownloaded = cursor.getLong(bytesDownloadedIndex);
                        
                        Log.d(TAG, "Download status: " + status);
                        Log.d(TAG, "Total size: " + totalSize + " bytes");
                        Log.d(TAG, "Downloaded: " + bytesDownloaded + " bytes");
                        
                        // The status read here is only logged; the install decision below depends
                        // solely on whether a URI was returned.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            Log.d(TAG, "Download successful!");
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                            int reason = cursor.getInt(reasonIndex);
                            Log.e(TAG, "Download failed with reason: " + reason);
                        }
                    }
                    cursor.close();
                    
                    if (downloadedUri != null) {
                        Log.d(TAG, "Using DownloadManager URI: " + downloadedUri);
                        Log.d(TAG, "URI scheme: " + downloadedUri.getScheme());
                        installApkFromUri(downloadedUri);
                    } else {
                        // If URI is null, try to find the file
                        Log.w(TAG, "DownloadManager URI is null, trying file path");
                        File foundFile;
                        
                        // Try original path first
                        if (apkFile.exists()) {
                            foundFile = apkFile;
                            Log.d(TAG, "Found file at original path: " + foundFile.getAbsolutePath());
                            Log.d(TAG, "File size: " + foundFile.length() + " bytes");
                        } else {
                            // Try alternative paths based on Android version
                            File alternativeFile;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                File downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                                alternativeFile = new File(downloadsDir, "app-update.apk");
                                Log.d(TAG, "Trying Android 10+ path: " + alternativeFile.getAbsolutePath());
                            } else {
                                File downloadsDir = new File(
                                        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates");
                                alternativeFile = new File(downloadsDir, "app-update.apk");
                                Log.d(TAG, "Trying older Android path: " + alternativeFile.getAbsolutePath());
                            }
                            
                            foundFile = alternativeFile;
                            if (alternativeFile.exists()) {
                                Log.d(TAG, "Found file at alternative path: " + foundFile.getAbsolutePath());
                                Log.d(TAG, "File size: " + foundFile.length() + " bytes");
                            }
                        }
                        
                        // If file found, check its size and install
                        if (foundFile != null && foundFile.exists()) {
                            long actualSize = foundFile.length();
                            Log.d(TAG, "File exists, size: " + actualSize + " bytes");
                            // A file that exists but has zero length is reported as empty instead
                            // of going to the installer.
                            if (actualSize > 0) {
                                installApk(foundFile);
                            } else {
                                Log.e(TAG, "File exists but is empty!");
                                if (statusCallback != null) {
                                    statusCallback.onStatusUpdate("שגיאה: קובץ ריק");
                                    scheduleHideStatus();
                                }
                            }
                        } else {
                            Log.e(TAG, "Downloaded APK file not found at: " +
                                      (foundFile != null ? foundFile.getAbsolutePath() : "null"));
                            if (statusCallback != null) {
                                statusCallback.onStatusUpdate("שגיאה: קובץ לא נמצא");
                                scheduleHideStatus();
                            }
                        }
                    }
                    
                    // Unregister receiver
                    context.unregisterReceiver(this);
                } else {
                    Log.d(TAG, "Download ID mismatch, ignoring");
                }
            }
        };
        
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        Log.d(TAG, "Registering download receiver for download ID: " + downloadId);
        
        try {
            // API 33+ uses the overload that takes an export flag and marks the receiver as not
            // exported; older versions use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                Log.d(TAG, "Receiver registered (Android 13+)");
            } else {
                context.registerReceiver(downloadReceiver, filter);
                Log.d(TAG, "Receiver registered (older Android)");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error registering download receiver", e);
            e.printStackTrace();
        }
    }
    
    /**
     * Installs from a URI. On API 29+ a content URI is first copied to app-update.apk in the app's
     * Downloads directory and installed through installApk. If that copy throws, or the URI is not
     * content or the version is older, an install Intent is started directly on the URI.
     */
    private void installApkFromUri(Uri apkUri) {
        try {
            Log.d(TAG, "=== INSTALL FROM URI ===");
            Log.d(TAG, "URI: " + apkUri);
            Log.d(TAG, "URI scheme: " + apkUri.getScheme());
            
            if (statusCallback != null) {
                statusCallback.onStatusUpdate("מכין להתקנה...");
            }
            
            // Check install permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The permission state is only logged; the install is attempted either way.
                boolean canInstall = context.getPackageManager().canRequestPackageInstalls();
                Log.d(TAG, "Can request package installs: " + canInstall);
                if (!canInstall) {
                    Log.w(TAG, "Package install permission not granted, trying anyway...");
                }
            }
            
            // For content URIs on Android 10+, copy to a file first
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && apkUri.getScheme().equals("content")) {
                Log.d(TAG, "Android 10+ with content URI, copying file...");
                
                // Try to copy the file to app's Downloads directory
                File outputDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // outputDir is null when external storage is unavailable, and then this line
                // throws into the outer catch, skipping the direct-install attempt.
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }
                // Uses the same fixed file name as the HTTP download, overwriting any file left
                // from it.
                File outputFile = new File(outputDir, "app-update.apk");
                
                try (InputStream inputStream = context.getContentResolver().openInputStream(apkUri);
                     OutputStream outputStream = new FileOutputStream(outputFile)) {
                    
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    long totalBytes = 0;
                    
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalBytes += bytesRead;
                    }
                    
                    Log.d(TAG, "File copied successfully: " + outputFile.getAbsolutePath());
                    Log.d(TAG, "Copied file size: " + totalBytes + " bytes");
                    Log.d(TAG, "File exists: " + outputFile.exists());
                    Log.d(TAG, "File size on disk: " + outputFile.length() + " bytes");
                    
                    // Now install from the copied file
                    installApk(outputFile);
                    // After a successful copy, control passes to installApk, so the direct URI
                    // install below runs only when the copy threw.
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "Error copying file from content URI", e);
                    e.printStackTrace();
                    // Fall through to try direct installation
                }
            }
            
            // Try to install directly from URI
            try {
                Log.d(TAG, "Trying to install directly from URI...");
                Intent installIntent;
                
                // API 26+ uses ACTION_INSTALL_PACKAGE and names this app as the installer; older
                // versions use ACTION_VIEW with the APK MIME type. Both grant the installer read
                // access to the URI and start in a new task.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    installIntent.setData(apkUri);
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.getPackageName());
                    Log.d(TAG, "Using ACTION_INSTALL_PACKAGE");
                } else {
                    installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Log.d(TAG, "Using ACTION_VIEW");
                }
                
                if (statusCallback != null) {
                    statusCallback.onStatusUpdate("פותח מסך התקנה...");
                    scheduleHideStatus();
                }
                
                // Diagnostic only: it logs the installed version, and a failed lookup doesn't stop
                // the install.
                try {
                    android.content.pm.PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    Log.d(TAG, "Existing package found: " + pInfo.packageName);
                    Log.d(TAG, "Existing version: " + pInfo.versionName + " (" + pInfo.versionCode + ")");
                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    Log.w(TAG, "Package not found (should not happen)");
                }
                
                // Throws ActivityNotFoundException when no app handles the intent; the catch just
                // below reports it as an install error.
                context.startActivity(installIntent);
                Log.d(TAG, "Installation intent started from URI");
                return;
                
            } catch (Exception e) {
                Log.e(TAG, "Error installing APK from URI", e);
                e.printStackTrace();
                if (statusCallback != null) {
                    statusCallback.onStatusUpdate("שגיאה בהתקנה: " + e.getMessage());
                    scheduleHideStatus();
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error installing APK from URI", e);
            e.printStackTrace();
            if (statusCallback != null) {
                statusCallback.onStatusUpdate("שגיאה בהתקנה: " + e.getMessage());
                scheduleHideStatus();
            }
        }
    }
    
    /**
     * Streams apkFile into a new full-install session for this package, commits it with a
     * PendingIntent aimed at InstallResultReceiver, and returns true once the commit call returns.
     * True means the session was committed, not that the app was installed; the outcome arrives
     * later as a broadcast. SecurityException and other failures return false after showing an
     * error status.
     */
    private boolean installApkWithPackageInstaller(File apkFile) {
        try {
            Log.d(TAG, "=== INSTALL WITH PACKAGE INSTALLER ===");
            Log.d(TAG, "APK file: " + apkFile.getAbsolutePath());
            Log.d(TAG, "APK size: " + apkFile.length() + " bytes");
            
            // Check existing package signature (for debugging)
            try {
                android.content.pm.PackageInfo existingPackage;
                // Diagnostic only: any exception in this block, including during the signature
                // lookup, is logged as a warning, and the session setup below continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    existingPackage = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
                            | android.content.pm.PackageManager.GET_SIGNATURES);
                } else {
                    existingPackage = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        android.content.pm.PackageManager.GET_SIGNATURES);
                }
                Log.d(TAG, "Existing package version: " + existingPackage.versionName + " (" + existingPackage.versionCode + ")");
                
                // Check signatures
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    android.content.pm.Signature[] signatures = existingPackage.signingInfo.getApkContentsSigners();
                    if (signatures != null && signatures.length > 0) {
                        Log.d(TAG, "Existing package has " + signatures.length + " signature(s)");
                        // Log signature hash for comparison
                        Log.d(TAG, "First signature hash: " + signatures[0].hashCode());
                    }
                } else {
                    android.content.pm.Signature[] signatures = existingPackage.signatures;
                    if (signatures != null && signatures.length > 0) {
                        Log.d(TAG, "Existing package has " + signatures.length + " signature(s)");
                        Log.d(TAG, "First signature hash: " + signatures[0].hashCode());
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not check existing package signature", e);
            }
            
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            // MODE_FULL_INSTALL makes the session carry a complete APK that replaces the whole
            // app, not a split added to an existing install.
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            
            // Set app package name for replacement
            params.setAppPackageName(context.getPackageName());
            
            // Also set allowDowngrade if possible (Android 8.0+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // Looked up by reflection; if the method is missing or the call throws, the
                    // session continues without it and only a debug line is logged.
                    java.lang.reflect.Method setAllowDowngradeMethod = params.getClass().getMethod("setAllowDowngrade", boolean.class);
                    setAllowDowngradeMethod.invoke(params, true);
                    Log.d(TAG, "Set allowDowngrade=true for Android 8.0+");
                } catch (Exception e) {
                    Log.d(TAG, "setAllowDowngrade not available: " + e.getMessage());
                }
            }
            
            Log.d(TAG, "Session params created for package: " + context.getPackageName());
            
            // createSession returns the id that both openSession and the delayed getSessionInfo
            // check use.
            int sessionId = packageInstaller.createSession(params);
            Log.d(TAG, "Created install session: " + sessionId);
            
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);
            Log.d(TAG, "Opened session: " + sessionId);
            
            // Copy APK to session
            long totalBytes = 0;
            try (InputStream in = new FileInputStream(apkFile);
                 OutputStream out = session.openWrite("app-update", 0, -1)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    totalBytes += len;
                }
                // fsync makes sure the written bytes are persisted before the stream closes and
                // the session is committed.
                session.fsync(out);
                Log.d(TAG, "Copied " + totalBytes + " bytes to session");
            }
            
            // Create pending intent for result
            Intent intent = new Intent("com.galvevel.memorial.INSTALL_COMPLETE");
            // setClass makes the intent explicit, so the broadcast reaches InstallResultReceiver
            // directly.
            intent.setClass(context, InstallResultReceiver.class);
            Log.d(TAG, "Created intent for BroadcastReceiver");
            
            // Mutable, so that the installer can fill in EXTRA_STATUS for the receiver.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            
            // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // installs and updates its extras, so every session reports to the same receiver.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, flags);
            Log.d(TAG, "Created PendingIntent");
            
            // Commit session
            Log.d(TAG, "Committing session...");
            // commit returns at once; the installer reports the outcome, including a request for
            // user confirmation, later through the IntentSender. The session is closed here only
            // to release this process's handle.
            session.commit(pendingIntent.getIntentSender());
            session.close();
            
            Log.d(TAG, "PackageInstaller session committed successfully");
            
            // Check session status after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    PackageInstaller.SessionInfo sessionInfo = packageInstaller.getSessionInfo(sessionId);
                    if (sessionInfo != null) {
                        Log.d(TAG, "Session status: " + sessionInfo.getInstallReason());
                        Log.d(TAG, "Session active: " + sessionInfo.isActive());
                        Log.d(TAG, "Session sealed: " + sessionInfo.isSealed());
                    } else {
                        Log.w(TAG, "Session info is null - might have completed or failed");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not get session info", e);
                }
            }, 1000);
            
            // Check if this is Android TV
            boolean isAndroidTV = context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK);
            
            if (statusCallback != null) {
                if (isAndroidTV) {
                    statusCallback.onStatusUpdate("מתקין... (המערכת תבקש אישור)");
                } else {
                    statusCallback.onStatusUpdate("מתקין... (אישור נדרש)");
                }
                scheduleHideStatus();
            }
            
            // installApk starts its 5 s fallback timer only when this returns true on a non-TV
            // device.
            return true;
            
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException using PackageInstaller - permission issue", e);
            e.printStackTrace();
            if (statusCallback != null) {
                statusCallback.onStatusUpdate("שגיאה: אין הרשאה להתקנה");
                scheduleHideStatus();
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error using PackageInstaller", e);
            e.printStackTrace();
            if (statusCallback != null) {
                statusCallback.onStatusUpdate("שגיאה: " + e.getMessage());
                scheduleHideStatus();
            }
            return false;
        }
    }
    
    /**
     * Checks that the file exists and isn't empty, then picks an install route. TV devices
     * (leanback feature) always use PackageInstaller, with no Intent fallback. Other devices use
     * PackageInstaller only when install requests are permitted on API 26+ and otherwise go
     * straight to the Intent. The PackageInstaller route is backed by a 5 s timer that falls back
     * to the Intent if no result broadcast clears packageInstallerInProgress.
     */
    private void installApk(File apkFile) {
        try {
            Log.d(TAG, "=== INSTALL FROM FILE ===");
            Log.d(TAG, "File path: " + apkFile.getAbsolutePath());
            Log.d(TAG, "File exists: " + apkFile.exists());
            Log.d(TAG, "File size: " + apkFile.length() + " bytes");
            Log.d(TAG, "File readable: " + apkFile.canRead());
            
            // Verify file exists
            if (!apkFile.exists()) {
                Log.e(TAG, "File does not exist!");
                if (statusCallback != null) {
                    statusCallback.onStatusUpdate("שגיאה: קובץ לא קיים");
                    scheduleHideStatus();
                }
                return;
            }
            
            // Verify file is not empty
            if (apkFile.length() == 0) {
                Log.e(TAG, "File is empty!");
                if (statusCallback != null) {
                    statusCallback.onStatusUpdate("שגיאה: קובץ ריק");
                    scheduleHideStatus();
                }
                return;
            }
            
            if (statusCallback != null) {
                statusCallback.onStatusUpdate("מכין להתקנה...");
            }
            
            // Check install permissions
            boolean canInstall = false;
            // Below API 26, canInstall stays false, so non-TV devices there always use
            // installApkWithIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canInstall = context.getPackageManager().canRequestPackageInstalls();
                Log.d(TAG, "Can request package installs: " + canInstall);
                if (!canInstall) {
                    Log.w(TAG, "Package install permission not granted - will use manual install");
                }
            }
            
            // Check if this is Android TV
            boolean isAndroidTV = context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK);
            
            if (isAndroidTV) {
                // Android TV - Use PackageInstaller API only
                Log.d(TAG, "Android TV detected - Intent method won't work, must use PackageInstaller");
                // Both fields are set before the session is committed, so the receiver's reset of
                // the flag can't be overwritten later by this method.
                pendingApkFile = apkFile;
                packageInstallerInProgress = true;
                // On TV, failure shows a status text telling the user to install manually and does
                // not try the Intent.
                if (installApkWithPackageInstaller(apkFile)) {
                    Log.d(TAG, "Installation started with PackageInstaller API on TV");
                    if (statusCallback != null) {
                        statusCallback.onStatusUpdate("מתקין... (אישור נדרש מהמערכת)");
                        scheduleHideStatus();
                    }
                    return;
                } else {
                    Log.e(TAG, "PackageInstaller failed on TV - cannot install automatically");
                    if (statusCallback != null) {
                        statusCallback.onStatusUpdate("שגיאה: לא ניתן להתקין אוטומטית ב-TV. התקן ידנית דרך ADB.");
                        scheduleHideStatus();
                    }
                    return;
                }
            }
            
            // Regular Android - Try PackageInstaller first when allowed, fallback to Intent method
            if (canInstall) {
                pendingApkFile = apkFile;
                packageInstallerInProgress = true;
                if (installApkWithPackageInstaller(apkFile)) {
                    Log.d(TAG, "Installation started with PackageInstaller API");
                    // Set timeout to check if installation actually started
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // If we're still in progress after 5 seconds, installation probably didn't start
                        if (packageInstallerInProgress) {
                            Log.w(TAG, "PackageInstaller timeout - no response, falling back to Intent method");
                            packageInstallerInProgress = false;
                            if (pendingApkFile != null) {
                                installApkWithIntent(pendingApkFile);
                            }
                        }
                    }, 5000); // 5 seconds timeout
                    return;
                } else {
                    Log.w(TAG, "PackageInstaller failed, falling back to Intent method");
                    // Leaves the shared state idle before the Intent fallback below; no timer was
                    // scheduled on this branch.
                    packageInstallerInProgress = false;
                    pendingApkFile = null;
                }
            }
            
            // Fallback to Intent method
            installApkWithIntent(apkFile);
            
        } catch (Exception e) {
            Log.e(TAG, "Error installing APK", e);
            e.printStackTrace();
            if (statusCallback != null) {
                statusCallback.onStatusUpdate("שגיאה בהתקנה: " + e.getMessage());
            }
        }
    }
    
    /**
     * Builds a URI for apkFile, through FileProvider on API 24+ or as a file URI below that, and
     * starts the system install activity in a new task. When the app's own package info can be
     * read, it queues an extra hint text 3 s after the activity starts.
     */
    private void installApkWithIntent(File apkFile) {
        try {
            Log.d(TAG, "=== INSTALL WITH INTENT (FALLBACK) ===");
            
            // Use FileProvider for Android 7.0+ (API 24+)
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // getUriForFile throws IllegalArgumentException when no FileProvider with this
                // authority covers the file's directory; the outer catch reports that as an
                // install error.
                String authority = context.getPackageName() + ".fileprovider";
                Log.d(TAG, "Using FileProvider with authority: " + authority);
                apkUri = androidx.core.content.FileProvider.getUriForFile(
                    context, authority, apkFile);
                Log.d(TAG, "FileProvider URI: " + apkUri);
            } else {
                // Fallback for Android 6.0 and below
                apkUri = Uri.fromFile(apkFile);
                Log.d(TAG, "Direct file URI: " + apkUri);
            }
            
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(apkUri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.getPackageName());
                Log.d(TAG, "Using ACTION_INSTALL_PACKAGE");
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Log.d(TAG, "Using ACTION_VIEW");
            }
            
            if (statusCallback != null) {
                statusCallback.onStatusUpdate("פותח מסך התקנה...");
                // Starts the 10 s hide countdown, so the hint posted 3 s after the start is shown
                // until about 10 s, unless another status replaces it.
                scheduleHideStatus();
            }
            
            // Log current app info for comparison
            boolean hasExistingPackage = false;
            try {
                android.content.pm.PackageInfo pInfo;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33+ uses the overload that takes PackageInfoFlags; older versions use
                    // the int-flag overload.
                    pInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        android.content.pm.PackageManager.PackageInfoFlags.of(0));
                } else {
                    pInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                }
                hasExistingPackage = true;
                Log.d(TAG, "Existing package found: " + pInfo.packageName);
                Log.d(TAG, "Existing version: " + pInfo.versionName + " (" + pInfo.versionCode + ")");
                
                // Check signatures (for debugging)
                try {
                    // Flag 0 doesn't request signing details, so the signature arrays may be
                    // absent; the inner catch turns any failure here into a warning.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        android.content.pm.Signature[] signatures = pInfo.signingInfo.getApkContentsSigners();
                        if (signatures != null && signatures.length > 0) {
                            Log.d(TAG, "Existing package has " + signatures.length + " signature(s)");
                        }
                    } else {
                        android.content.pm.Signature[] signatures = pInfo.signatures;
                        if (signatures != null && signatures.length > 0) {
                            Log.d(TAG, "Existing package has " + signatures.length + " signature(s)");
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not get signature info", e);
                }
                
                // Log important note about signature
                Log.d(TAG, "Note: If signature differs, installation will fail. Make sure APK is signed with same key.");
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                Log.d(TAG, "Package not found - this is a fresh install");
            } catch (Exception e) {
                Log.w(TAG, "Error checking existing package", e);
            }
            
            // Try to start installation activity
            try {
                context.startActivity(intent);
                Log.d(TAG, "Installation intent started from file");
                
                // Hint to remove the existing app if installation fails
                if (hasExistingPackage && statusCallback != null) {
                    // The hint is posted once the activity has started, whatever the installer
                    // later reports; nothing removes it apart from the pending 10 s hide or a
                    // later status.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        statusCallback.onStatusUpdate("אם ההתקנה נכשלת, הסר את האפליקציה הקיימת תחילה");
                    }, 3000);
                }
            } catch (android.content.ActivityNotFoundException e) {
                Log.e(TAG, "No app can handle installation intent", e);
                if (statusCallback != null) {
                    statusCallback.onStatusUpdate("שגיאה: אין אפליקציה להתקנת APK");
                    scheduleHideStatus();
                }
            } catch (SecurityException e) {
                Log.e(TAG, "Security exception - might be signature conflict", e);
                if (statusCallback != null) {
                    statusCallback.onStatusUpdate("שגיאה: חתימה שונה. הסר את האפליקציה הקיימת תחילה");
                    scheduleHideStatus();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error starting installation", e);
                e.printStackTrace();
                if (statusCallback != null) {
                    statusCallback.onStatusUpdate("שגיאה בהתקנה: " + e.getMessage());
                    scheduleHideStatus();
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error installing APK", e);
            e.printStackTrace();
            if (statusCallback != null) {
                statusCallback.onStatusUpdate("שגיאה בהתקנה: " + e.getMessage());
                scheduleHideStatus();
            }
        }
    }
    
    /**
     * Keeps an extra copy of the verified APK in the shared Downloads folder, written directly
     * before API 29 and through MediaStore from API 29 on. Every failure is logged and swallowed,
     * so the caller's install continues.
     */
    private void copyToPublicDownloads(File sourceFile, String versionName) {
        try {
            // The version name and the current time in milliseconds make each copy's name
            // distinct, so repeated downloads of one version don't collide; versionName is used as
            // given, even if null.
            String publicFileName = "synaboard_V" + versionName + "_" + System.currentTimeMillis() + ".apk";
            
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Android 9 and below - Can access public Downloads directly
                File publicDownloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // Returns early when the directory is null or is missing and can't be created;
                // otherwise the copy runs.
                if (publicDownloadsDir == null
                        || (!publicDownloadsDir.exists() && !publicDownloadsDir.mkdirs())) {
                    Log.w(TAG, "Could not access public Downloads directory");
                    return;
                }
                
                File publicFile = new File(publicDownloadsDir, publicFileName);
                
                // Direct file access is used only before API 29; a permission or I/O failure here
                // is thrown to the outer catch and logged as a warning.
                try (InputStream in = new FileInputStream(sourceFile);
                     OutputStream out = new FileOutputStream(publicFile)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                
                Log.d(TAG, "Copied APK to public Downloads: " + publicFile.getAbsolutePath());
            } else {
                // Android 10+ - Use MediaStore
                try {
                    ContentValues values = new ContentValues();
                    // The MediaStore row names the file, marks it as an APK and places it under
                    // Downloads; the row is created empty and then filled through its output
                    // stream.
                    values.put(MediaStore.Downloads.DISPLAY_NAME, publicFileName);
                    values.put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive");
                    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    
                    ContentResolver resolver = context.getContentResolver();
                    Uri uri = null;
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    }
                    
                    // insert returns null when the row could not be created; that case only logs a
                    // warning.
                    if (uri != null) {
                        try (InputStream in = new FileInputStream(sourceFile);
                             OutputStream out = resolver.openOutputStream(uri)) {
                            if (out != null) {
                                byte[] buffer = new byte[8192];
                                int len;
                                while ((len = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, len);
                                }
                                out.flush();
                                Log.d(TAG, "Copied APK to public Downloads: " + publicFileName);
                                Log.d(TAG, "Public Downloads URI: " + uri);
                            } else {
                                Log.w(TAG, "Could not open output stream for public Downloads");
                            }
                        }
                    } else {
                        Log.w(TAG, "Could not create file in public Downloads (Android 10+) - MediaStore insert returned null");
                    }
                } catch (SecurityException e) {
                    Log.w(TAG, "Permission denied copying to public Downloads (Android 10+): " + e.getMessage());
                } catch (Exception e) {
                    Log.w(TAG, "Failed to copy to public Downloads (Android 10+): " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error copying to public Downloads: " + e.getMessage());
        }
    }
    
    /**
     * Polls DownloadManager every 2000 ms on the main thread through checkDownloadStatus; it
     * returns immediately when no download id is set.
     */
    private void startDownloadStatusPolling() {
        if (downloadId == -1) {
            return;
        }
        
        statusCheckHandler = new Handler(Looper.getMainLooper());
        statusCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkDownloadStatus();
                // Schedule next check in 2 seconds
                if (statusCheckHandler != null) {
                    // The runnable checks first and then posts itself again while the handler is
                    // non-null; cleanup sets the handler to null, which ends the chain.
                    statusCheckHandler.postDelayed(this, 2000);
                }
            }
        };
        
        // Start polling
        statusCheckHandler.postDelayed(statusCheckRunnable, 2000);
    }
    
    /**
     * Reads one row for downloadId and acts on its status. Success goes to installApkFromUri, or
     * to installApk on a non-empty fixed-name file. Failure is mapped to a status text. Running
     * downloads with a known size report a percentage, and pending or paused states are only
     * logged. Any exception is logged.
     */
    private void checkDownloadStatus() {
        if (downloadId == -1) {
            return;
        }
        
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            android.database.Cursor cursor = downloadManager.query(query);
            
            if (cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int totalSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int bytesDownloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                
                int status = cursor.getInt(statusIndex);
                long totalSize = cursor.getLong(totalSizeIndex);
                long bytesDownloaded = cursor.getLong(bytesDownloadedIndex);
                int reason = cursor.getInt(reasonIndex);
                
                Log.d(TAG, "[POLLING] Download status: " + status + 
                        " (STATUS_SUCCESSFUL=" + DownloadManager.STATUS_SUCCESSFUL + 
                        ", STATUS_FAILED=" + DownloadManager.STATUS_FAILED + ")");
                Log.d(TAG, "[POLLING] Total size: " + totalSize + " bytes, Downloaded: " + bytesDownloaded + " bytes");
                
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    Log.d(TAG, "[POLLING] Download completed successfully!");
                    // Stop polling
                    if (statusCheckHandler != null && statusCheckRunnable != null) {
                        statusCheckHandler.removeCallbacks(statusCheckRunnable);
                    }
                    
                    // Download completed, try to get the file
                    Uri downloadedUri = downloadManager.getUriForDownloadedFile(downloadId);
                    Log.d(TAG, "[POLLING] Downloaded file URI: " + downloadedUri);
                    
                    if (downloadedUri != null) {
                        installApkFromUri(downloadedUri);
                    } else {
                        // Try to find file in app's Downloads directory
                        File downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        File apkFile = new File(downloadsDir, "app-update.apk");
                        // This fallback looks only in the app's Downloads directory itself, not in
                        // the "updates" subfolder used before API 29.
                        if (apkFile.exists() && apkFile.length() > 0) {
                            Log.d(TAG, "[POLLING] Found file at: " + apkFile.getAbsolutePath());
                            installApk(apkFile);
                        } else {
                            Log.e(TAG, "[POLLING] File not found at: " + apkFile.getAbsolutePath());
                            if (statusCallback != null) {
                                statusCallback.onStatusUpdate("שגיאה: קובץ לא נמצא");
                                scheduleHideStatus();
                            }
                        }
                    }
                } else if (status == DownloadManager.STATUS_FAILED) {
                    Log.e(TAG, "[POLLING] Download failed with reason: " + reason);
                    // Stop polling
                    if (statusCheckHandler != null && statusCheckRunnable != null) {
                        statusCheckHandler.removeCallbacks(statusCheckRunnable);
                    }
                    
                    // Reasons that none of the cases match keep this generic text; for HTTP errors
                    // DownloadManager stores the HTTP status code here, so a 404, for example,
                    // shows the generic message.
                    String errorMessage = "שגיאה בהורדה";
                    switch (reason) {
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            errorMessage = "שגיאה: לא ניתן להמשיך הורדה";
                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            errorMessage = "שגיאה: אחסון לא נמצא";
                            break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            errorMessage = "שגיאה: קובץ כבר קיים";
                            break;
                        case DownloadManager.ERROR_FILE_ERROR:
                            errorMessage = "שגיאה: בעיה בקובץ";
                            break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            errorMessage = "שגיאה: בעיה בנתונים";
                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            errorMessage = "שגיאה: אין מספיק מקום";
                            break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            errorMessage = "שגיאה: יותר מדי הפניות";
                            break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            errorMessage = "שגיאה: קוד HTTP לא נתמך";
                            break;
                        case DownloadManager.ERROR_UNKNOWN:
                            errorMessage = "שגיאה: שגיאה לא ידועה";
                            break;
                    }
                    
                    if (statusCallback != null) {
                        statusCallback.onStatusUpdate(errorMessage);
                    }
                } else if (status == DownloadManager.STATUS_PENDING) {
                    Log.d(TAG, "[POLLING] Download pending...");
                    // Zero bytes together with a total size of -1 means the server has not yet
                    // sent any length or data; this is only logged.
                    if (bytesDownloaded == 0 && totalSize == -1) {
                        Log.w(TAG, "[POLLING] Download stuck in pending - might be network issue");
                    }
                } else if (status == DownloadManager.STATUS_PAUSED) {
                    Log.d(TAG, "[POLLING] Download paused");
                    int pauseReasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int pauseReason = cursor.getInt(pauseReasonIndex);
                    Log.d(TAG, "[POLLING] Pause reason: " + pauseReason);
                } else if (status == DownloadManager.STATUS_RUNNING) {
                    if (totalSize > 0) {
                        // Multiplies before dividing on long values. For example, 3,500,000 of
                        // 10,000,000 bytes gives 350,000,000 / 10,000,000 = 35%.
                        int progress = (int) ((bytesDownloaded * 100) / totalSize);
                        Log.d(TAG, "[POLLING] Download progress: " + progress + "%");
                        if (statusCallback != null) {
                            statusCallback.onStatusUpdate("מוריד עדכון... " + progress + "%");
                        }
                    } else {
                        Log.d(TAG, "[POLLING] Download running, size unknown");
                    }
                }
            } else {
                Log.w(TAG, "[POLLING] Download ID not found in DownloadManager");
            }
            
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "[POLLING] Error checking download status", e);
        }
    }
    
    /**
     * Stops DownloadManager polling and unregisters the download receiver. unregisterReceiver
     * throws IllegalArgumentException when the receiver is not registered, for example after it
     * unregistered itself on a matching download, and the catch only logs that. It does not stop
     * worker threads or cancel the pending hide or fallback timers.
     */
    public void cleanup() {
        // Stop status polling
        if (statusCheckHandler != null && statusCheckRunnable != null) {
            statusCheckHandler.removeCallbacks(statusCheckRunnable);
            statusCheckHandler = null;
            statusCheckRunnable = null;
        }
        
        if (downloadReceiver != null) {
            try {
                context.unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering receiver", e);
            }
        }
    }
    
    /**
     * A static nested class with an implicit no-argument constructor, so the system can create it
     * for the PendingIntent broadcast without any UpdateChecker instance; its only shared state is
     * the static packageInstallerInProgress flag.
     */
    public static class InstallResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "=== INSTALL RESULT RECEIVED ===");
            Log.d(TAG, "Intent action: " + intent.getAction());
            
            // Log all extras in intent
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Log.d(TAG, "Intent extras keys: " + java.util.Arrays.toString(extras.keySet().toArray()));
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    Log.d(TAG, "  " + key + " = " + value + " (type: " + (value != null ? value.getClass().getName() : "null") + ")");
                }
            } else {
                Log.d(TAG, "Intent extras: null");
            }
            
            // When EXTRA_STATUS is missing, the default is STATUS_FAILURE, so such a broadcast is
            // treated as a failed install.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            
            Log.d(TAG, "Installation status: " + status);
            Log.d(TAG, "Installation message: " + message);
            // The installer answered, so the 5 s fallback to the Intent method is not needed.
            packageInstallerInProgress = false;
            
            // Log all status codes for reference
            Log.d(TAG, "STATUS_SUCCESS = " + PackageInstaller.STATUS_SUCCESS);
            Log.d(TAG, "STATUS_FAILURE = " + PackageInstaller.STATUS_FAILURE);
            Log.d(TAG, "STATUS_FAILURE_ABORTED = " + PackageInstaller.STATUS_FAILURE_ABORTED);
            Log.d(TAG, "STATUS_FAILURE_BLOCKED = " + PackageInstaller.STATUS_FAILURE_BLOCKED);
            Log.d(TAG, "STATUS_FAILURE_CONFLICT = " + PackageInstaller.STATUS_FAILURE_CONFLICT);
            Log.d(TAG, "STATUS_FAILURE_INCOMPATIBLE = " + PackageInstaller.STATUS_FAILURE_INCOMPATIBLE);
            Log.d(TAG, "STATUS_FAILURE_INVALID = " + PackageInstaller.STATUS_FAILURE_INVALID);
            Log.d(TAG, "STATUS_FAILURE_STORAGE = " + PackageInstaller.STATUS_FAILURE_STORAGE);
            
            switch (status) {
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The system asks the user to confirm; the installer answers again afterwards.
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(confirm);
                    }
                    break;
                case PackageInstaller.STATUS_SUCCESS:
                    Log.d(TAG, "Installation successful!");
                    
                    // Restart app after successful installation
                    Intent launchIntent = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // CLEAR_TOP together with NEW_TASK brings up the launcher activity in a
                        // fresh state before this process is killed below.
                        context.startActivity(launchIntent);
                        
                        // Finish current activity
                        if (context instanceof android.app.Activity) {
                            ((android.app.Activity) context).finish();
                        }
                        
                        // Kill current process to ensure fresh start
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    break;
                // All failure cases, including this one, only write to the log; no status text
                // reaches the UI from this receiver.
                case PackageInstaller.STATUS_FAILURE:
                    Log.e(TAG, "Installation failed (STATUS_FAILURE): " + message);
                    Log.e(TAG, "================================================");
                    Log.e(TAG, "ההתקנה נכשלה!");
                    Log.e(TAG, "הסיבה הנפוצה: חתימה שונה מהגרסה הקיימת");
                    Log.e(TAG, "פתרון:");
                    Log.e(TAG, "1. ודא שאתה בונה את ה-APK עם אותו keystore");
                    Log.e(TAG, "2. אם לא, הסר את האפליקציה הקיימת והתקן מחדש");
                    Log.e(TAG, "================================================");
                    break;
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                    Log.e(TAG, "Installation aborted by user (STATUS_FAILURE_ABORTED): " + message);
                    break;
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                    Log.e(TAG, "Installation blocked (STATUS_FAILURE_BLOCKED): " + message);
                    break;
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                    Log.e(TAG, "Installation conflict - package already exists with different signature (STATUS_FAILURE_CONFLICT): " + message);
                    break;
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                    Log.e(TAG, "Installation incompatible (STATUS_FAILURE_INCOMPATIBLE): " + message);
                    break;
                case PackageInstaller.STATUS_FAILURE_INVALID:
                    Log.e(TAG, "Installation invalid APK (STATUS_FAILURE_INVALID): " + message);
                    break;
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    Log.e(TAG, "Installation storage error (STATUS_FAILURE_STORAGE): " + message);
                    break;
                // Covers any status code not listed above and only logs it.
                default:
                    Log.e(TAG, "Unknown installation status: " + status + ", message: " + message);
                    break;
            }
        }
    }
}
