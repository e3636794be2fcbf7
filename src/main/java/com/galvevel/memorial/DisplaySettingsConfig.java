package com.galvevel.memorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages display settings for the memorial board application.
 * This class handles loading, storing, and providing access to user-configurable display settings,
 * including page ordering, page visibility, rotation intervals, theme selection, Hanukkah page
 * settings, and holiday preview modes. Settings are loaded from SharedPreferences (cached) and
 * updated from the server API when available. Changes trigger notifications via a listener interface.
 */
public class DisplaySettingsConfig {
    private static final String TAG = "DisplaySettingsConfig";
    private static final String PREFS_NAME = "DisplaySettingsPrefs";
    private static final String KEY_PAGE_ORDER = "page_order";
    private static final String KEY_PAGE_VISIBILITY = "page_visibility";
    private static final String KEY_ROTATION_INTERVAL = "rotation_interval";
    private static final String KEY_SYNAGOGUE_NAME = "synagogue_name";
    private static final String KEY_THEME = "theme";
    
    private static final String KEY_HOLIDAY_PREVIEW_ENABLED = "holiday_preview_enabled";
    private static final String KEY_HOLIDAY_PREVIEW_TYPE = "holiday_preview_type";
    private static final String KEY_HOLIDAY_PREVIEW_PHASE = "holiday_preview_phase";
    private static final String KEY_SETTINGS_LOADED = "settings_loaded";
    
    /** Default page display order. */
    private static final List<String> DEFAULT_PAGE_ORDER = Arrays.asList(
        "memorial", "hanukkah", "daily_times", "mishna_daily", "halacha_daily", "shabbat_times", "holiday_times", "announcements", "omer_counting"
    );
    
    /** Default page visibility settings. */
    private static final Map<String, Boolean> DEFAULT_PAGE_VISIBILITY = new HashMap<String, Boolean>() {{
        put("memorial", true);
        put("memorial_all", false); // Disabled by default
        put("daily_times", true);
        put("mishna_daily", true);
        put("halacha_daily", true);
        put("shabbat_times", true);
        put("holiday_times", true);
        put("announcements", true);
        put("omer_counting", false); // Disabled by default
        put("hanukkah", true); // Enabled by default
    }};
    
    // Live cache - loaded from SharedPreferences on startup, updated from server when available
    private static List<String> pageOrder = new CopyOnWriteArrayList<>(DEFAULT_PAGE_ORDER);
    private static Map<String, Boolean> pageVisibility = new ConcurrentHashMap<>(DEFAULT_PAGE_VISIBILITY);
    /** Default rotation interval in milliseconds (10 seconds). */
    private static final long DEFAULT_ROTATION_INTERVAL = 10000; // 10 seconds
    private static volatile String synagogueName = "";
    private static long rotationInterval = DEFAULT_ROTATION_INTERVAL;
    private static String theme = "classic"; // Default theme
    private static final String DEFAULT_THEME = "classic";
    private static boolean holidayPreviewEnabled = false;
    private static String holidayPreviewType = "rosh_hashanah";
    private static String holidayPreviewPhase = "all";
    
    private static Context appContext;

    /** Debug-injected page; appended to the page order if not already present. */
    static volatile String debugPage;

    /**
     * Interface for components that need to be notified when display settings change.
     */
    public interface SettingsUpdateListener {
        /** Called when settings have been updated and the UI should refresh. */
        void onSettingsUpdated();
    }
    
    private static SettingsUpdateListener updateListener = null;
    
    /**
     * Sets a listener to be notified when settings are updated.
     * 
     * @param listener The listener to set, or null to remove
     */
    public static void setUpdateListener(SettingsUpdateListener listener) {
        updateListener = listener;
    }
    
    /**
     * Initializes display settings by loading cached values from SharedPreferences and then
     * fetching updated settings from the server API. This method should be called on app startup.
     * 
     * @param context Application context
     */
    public static void init(Context context) {
        // Keeps the application context, not the caller's, so the static field never holds an
        // Activity; getPageOrder and isPageVisible need it for the holiday date check.
        appContext = context.getApplicationContext();
        // Load from SharedPreferences immediately
        loadFromPreferences(context);
        // Then try to update from server on background thread
        new Thread(() -> loadFromServer(context)).start();
    }
    
    /**
     * Refreshes display settings from the server.
     * 
     * @param context Application context
     */
    public static void refreshFromServer(Context context) {
        // Update from server on background thread
        new Thread(() -> loadFromServer(context)).start();
    }
    
    /**
     * Loads display settings from SharedPreferences cache and updates live variables.
     * Settings include page order, visibility, rotation interval, theme, and holiday preview.
     * 
     * @param context Application context
     */
    private static void loadFromPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // Check if settings are loaded
        boolean settingsLoaded = prefs.getBoolean(KEY_SETTINGS_LOADED, false);
        // Only saveToPreferences sets this flag, and it runs only after a successful server load,
        // so until the first such load every field keeps its in-code default.
        if (!settingsLoaded) {
            Log.d(TAG, "No cached settings found, will try to load from server");
            return;
        }
        
        // Load page order from SharedPreferences
        String pageOrderJson = prefs.getString(KEY_PAGE_ORDER, null);
        if (pageOrderJson != null) {
            try {
                // The JSON is parsed before the list is cleared, so malformed cached text throws
                // first and leaves the current order untouched.
                JSONArray pageOrderArray = new JSONArray(pageOrderJson);
                pageOrder.clear();
                for (int i = 0; i < pageOrderArray.length(); i++) {
                    pageOrder.add(pageOrderArray.getString(i));
                }
                Log.d(TAG, "Loaded page order from preferences: " + pageOrder);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing page order from preferences", e);
            }
        }
        
        // Load page visibility from SharedPreferences
        String pageVisibilityJson = prefs.getString(KEY_PAGE_VISIBILITY, null);
        if (pageVisibilityJson != null) {
            try {
                JSONObject pageVisibilityObj = new JSONObject(pageVisibilityJson);
                pageVisibility.clear();
                // Initialize with defaults first, then override with saved values
                for (String key : DEFAULT_PAGE_VISIBILITY.keySet()) {
                    pageVisibility.put(key, DEFAULT_PAGE_VISIBILITY.get(key));
                }
                // Override with saved values
                for (String key : DEFAULT_PAGE_VISIBILITY.keySet()) {
                    if (pageVisibilityObj.has(key)) {
                        pageVisibility.put(key, pageVisibilityObj.optBoolean(key, DEFAULT_PAGE_VISIBILITY.get(key)));
                    }
                }
                Log.d(TAG, "Loaded page visibility from preferences: " + pageVisibility);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing page visibility from preferences", e);
            }
        }
        
        // Ensure page order includes all enabled pages
        // Ensure halacha_daily is in pageOrder if visible (but after mishna_daily if it exists)
        boolean halachaVisible = pageVisibility.getOrDefault("halacha_daily", true);
        // Unlike the pages below, an invisible halacha_daily is never removed from the order;
        // getPageOrder still skips it through the visibility check. Example: [memorial,
        // shabbat_times] with halacha visible becomes [memorial, halacha_daily, shabbat_times].
        if (halachaVisible && !pageOrder.contains("halacha_daily")) {
            int mishnaIndex = pageOrder.indexOf("mishna_daily");
            if (mishnaIndex >= 0) {
                pageOrder.add(mishnaIndex + 1, "halacha_daily");
            } else {
                // Add before shabbat_times, otherwise at end
                int shabbatIndex = pageOrder.indexOf("shabbat_times");
                if (shabbatIndex >= 0) {
                    pageOrder.add(shabbatIndex, "halacha_daily");
                } else {
                    pageOrder.add("halacha_daily");
                }
            }
            Log.d(TAG, "Added halacha_daily to page order: " + pageOrder);
        }
        
        // Ensure announcements is in pageOrder if visible
        boolean announcementsVisible = pageVisibility.getOrDefault("announcements", true);
        // A missing announcements page is appended at the end, not restored to its default
        // position.
        if (announcementsVisible && !pageOrder.contains("announcements")) {
            pageOrder.add("announcements");
            Log.d(TAG, "Added announcements to page order: " + pageOrder);
        } else if (!announcementsVisible && pageOrder.contains("announcements")) {
            // List.remove with a String removes only the first occurrence, so a duplicate entry in
            // the stored order survives.
            pageOrder.remove("announcements");
            Log.d(TAG, "Removed announcements from page order (disabled)");
        }
        
        // Ensure holiday_times is in pageOrder if visible
        boolean holidayTimesVisible = pageVisibility.getOrDefault("holiday_times", true);
        if (holidayTimesVisible && !pageOrder.contains("holiday_times")) {
            // Add after shabbat_times if it exists, otherwise at end
            int shabbatIndex = pageOrder.indexOf("shabbat_times");
            if (shabbatIndex >= 0) {
                // Example: [shabbat_times, announcements] becomes [shabbat_times, holiday_times,
                // announcements].
                pageOrder.add(shabbatIndex + 1, "holiday_times");
            } else {
                pageOrder.add("holiday_times");
            }
            Log.d(TAG, "Added holiday_times to page order: " + pageOrder);
        } else if (!holidayTimesVisible && pageOrder.contains("holiday_times")) {
            pageOrder.remove("holiday_times");
            Log.d(TAG, "Removed holiday_times from page order (disabled)");
        }
        
        // Ensure omer_counting is in pageOrder if visible
        boolean omerCountingVisible = pageVisibility.getOrDefault("omer_counting", false);
        if (omerCountingVisible && !pageOrder.contains("omer_counting")) {
            pageOrder.add("omer_counting");
            Log.d(TAG, "Added omer_counting to page order: " + pageOrder);
        } else if (!omerCountingVisible && pageOrder.contains("omer_counting")) {
            pageOrder.remove("omer_counting");
            Log.d(TAG, "Removed omer_counting from page order (disabled)");
        }
        
        // Ensure memorial_all is in pageOrder if visible
        boolean memorialAllVisible = pageVisibility.getOrDefault("memorial_all", false);
        if (memorialAllVisible && !pageOrder.contains("memorial_all")) {
            int memorialIndex = pageOrder.indexOf("memorial");
            if (memorialIndex >= 0) {
                pageOrder.add(memorialIndex + 1, "memorial_all");
            } else {
                // With no memorial page, memorial_all goes first.
                pageOrder.add(0, "memorial_all");
            }
            Log.d(TAG, "Added memorial_all to page order: " + pageOrder);
        } else if (!memorialAllVisible && pageOrder.contains("memorial_all")) {
            pageOrder.remove("memorial_all");
            Log.d(TAG, "Removed memorial_all from page order (disabled)");
        }
        
        // Runs after the memorial_all step. Both insert at memorial's index plus one, so when both
        // are missing the result is memorial, hanukkah, memorial_all.
        ensureHanukkahInOrder();
        
        // Load rotation interval from SharedPreferences
        rotationInterval = prefs.getLong(KEY_ROTATION_INTERVAL, DEFAULT_ROTATION_INTERVAL);
        synagogueName = prefs.getString(KEY_SYNAGOGUE_NAME, "");
        Log.d(TAG, "Loaded rotation interval from preferences: " + rotationInterval + "ms");
        
        // Load theme from SharedPreferences (default to classic if not found)
        theme = prefs.getString(KEY_THEME, DEFAULT_THEME);
        Log.d(TAG, "Loaded theme from preferences: " + theme);
        
        // Load holiday preview settings from SharedPreferences
        holidayPreviewEnabled = prefs.getBoolean(KEY_HOLIDAY_PREVIEW_ENABLED, false);
        holidayPreviewType = prefs.getString(KEY_HOLIDAY_PREVIEW_TYPE, "rosh_hashanah");
        holidayPreviewPhase = prefs.getString(KEY_HOLIDAY_PREVIEW_PHASE, "all");
        Log.d(TAG, "Loaded holiday preview from preferences: enabled=" + holidayPreviewEnabled + ", type=" + holidayPreviewType + ", phase=" + holidayPreviewPhase);
    }
    
    /**
     * Fetches display settings from the server API and updates live variables.
     * Also saves settings to SharedPreferences cache and notifies listeners of changes.
     * This method runs on a background thread and should not be called on the UI thread.
     * Synchronized, so that two refreshes never clear and refill the page order at once.
     * 
     * @param context Application context
     */
    private static synchronized void loadFromServer(Context context) {
        String apiBaseUrl = ApiConfig.getApiBaseUrl(context);
        String synagogueId = ApiConfig.getSynagogueId(context);
        String urlString = apiBaseUrl + "/api/public/display-settings";
        // Without an ID no request is made and nothing is saved or signalled, so cached or default
        // values stay in place.
        if (synagogueId == null || synagogueId.isEmpty()) {
            Log.e(TAG, "Synagogue ID not configured!");
            return;
        }
        try {
            urlString = urlString + "?synagogueId=" + URLEncoder.encode(synagogueId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; if it did, the ID would go unencoded.
            urlString = urlString + "?synagogueId=" + synagogueId;
        }
        // A query string always exists at this point, so appending with & keeps the URL well
        // formed.
        urlString = urlString + "&v=27";
        
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            // Skip ngrok browser warning page if using ngrok
            if (apiBaseUrl.contains("ngrok")) {
                conn.setRequestProperty("ngrok-skip-browser-warning", "true");
            }
            
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "Display settings API response code: " + responseCode);
            
            // Any status other than 200, including other 2xx codes, leaves every value as it is.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                // The "\A" delimiter makes the whole stream one token. An empty body becomes "",
                // which JSONObject rejects, and the outer catch then skips all updates.
                Scanner s = new Scanner(is, StandardCharsets.UTF_8.name()).useDelimiter("\\A");
                String body = s.hasNext() ? s.next() : "";
                s.close();
                
                JSONObject settings = new JSONObject(body);
                
                // Update live cache from server response
                JSONArray pageOrderArray = settings.optJSONArray("pageOrder");
                // A missing pageOrder keeps the current order; a present but empty array clears
                // it, leaving only the pages the steps below add back.
                if (pageOrderArray != null) {
                    pageOrder.clear();
                    for (int i = 0; i < pageOrderArray.length(); i++) {
                        pageOrder.add(pageOrderArray.getString(i));
                    }
                    Log.d(TAG, "Loaded page order from server: " + pageOrder);
                }
                
                JSONObject pageVisibilityObj = settings.optJSONObject("pageVisibility");
                if (pageVisibilityObj != null) {
                    pageVisibility.clear();
                    // Initialize with defaults first, then override with server values
                    for (String key : DEFAULT_PAGE_VISIBILITY.keySet()) {
                        pageVisibility.put(key, DEFAULT_PAGE_VISIBILITY.get(key));
                    }
                    // Override with server values
                    for (String key : DEFAULT_PAGE_VISIBILITY.keySet()) {
                        if (pageVisibilityObj.has(key)) {
                            pageVisibility.put(key, pageVisibilityObj.optBoolean(key, DEFAULT_PAGE_VISIBILITY.get(key)));
                        }
                    }
                    Log.d(TAG, "Loaded page visibility from server: " + pageVisibility);
                }
                
                if (settings.has("rotationInterval")) {
                    // getLong throws on a non-numeric value. That aborts the rest of this method:
                    // fields already assigned above stay changed in memory, but nothing is saved
                    // and the listener is not called. Zero or negative values are accepted as
                    // given.
                    rotationInterval = settings.getLong("rotationInterval");
                    Log.d(TAG, "Loaded rotation interval from server: " + rotationInterval + "ms");
                }
                
                // Theme is the only field reset when absent: a response without "theme" switches
                // back to classic, while other missing fields keep their previous values.
                if (settings.has("theme")) {
                    String newTheme = settings.getString("theme");
                    if (!newTheme.equals(theme)) {
                        Log.d(TAG, "Theme changed from " + theme + " to " + newTheme);
                    }
                    theme = newTheme;
                    Log.d(TAG, "Loaded theme from server: " + theme);
                } else {
                    // Default to classic if theme not found in response
                    if (!DEFAULT_THEME.equals(theme)) {
                        Log.d(TAG, "Theme not found in response, using default: " + DEFAULT_THEME);
                    }
                    theme = DEFAULT_THEME;
                }
                
                // Load holiday preview settings
                if (settings.has("holidayPreviewEnabled")) {
                    holidayPreviewEnabled = settings.optBoolean("holidayPreviewEnabled", false);
                }
                if (settings.has("holidayPreviewType")) {
                    holidayPreviewType = settings.optString("holidayPreviewType", "rosh_hashanah");
                }
                if (settings.has("holidayPreviewPhase")) {
                    holidayPreviewPhase = settings.optString("holidayPreviewPhase", "all");
                }
                Log.d(TAG, "Loaded holiday preview from server: enabled=" + holidayPreviewEnabled + ", type=" + holidayPreviewType + ", phase=" + holidayPreviewPhase);
                
                // Ensure halacha_daily is in pageOrder if visible
                boolean halachaVisible = pageVisibility.getOrDefault("halacha_daily", true);
                if (halachaVisible && !pageOrder.contains("halacha_daily")) {
                    int mishnaIndex = pageOrder.indexOf("mishna_daily");
                    if (mishnaIndex >= 0) {
                        pageOrder.add(mishnaIndex + 1, "halacha_daily");
                    } else {
                        // Add before shabbat_times, otherwise at end
                        int shabbatIndex = pageOrder.indexOf("shabbat_times");
                        if (shabbatIndex >= 0) {
                            pageOrder.add(shabbatIndex, "halacha_daily");
                        } else {
                            pageOrder.add("halacha_daily");
                        }
                    }
                    Log.d(TAG, "Added halacha_daily to page order: " + pageOrder);
                }
                
                // Ensure announcements is in pageOrder if visible
                boolean announcementsVisible = pageVisibility.getOrDefault("announcements", true);
                if (announcementsVisible && !pageOrder.contains("announcements")) {
                    pageOrder.add("announcements");
                    Log.d(TAG, "Added announcements to page order: " + pageOrder);
                } else if (!announcementsVisible && pageOrder.contains("announcements")) {
                    pageOrder.remove("announcements");
                    Log.d(TAG, "Removed announcements from page order (disabled)");
                }
                
                // Ensure holiday_times is in pageOrder if visible
                boolean holidayTimesVisible = pageVisibility.getOrDefault("holiday_times", true);
                if (holidayTimesVisible && !pageOrder.contains("holiday_times")) {
                    // Add after shabbat_times if it exists, otherwise at end
                    int shabbatIndex = pageOrder.indexOf("shabbat_times");
                    if (shabbatIndex >= 0) {
                        pageOrder.add(shabbatIndex + 1, "holiday_times");
                    } else {
                        pageOrder.add("holiday_times");
                    }
                    Log.d(TAG, "Added holiday_times to page order: " + pageOrder);
                } else if (!holidayTimesVisible && pageOrder.contains("holiday_times")) {
                    pageOrder.remove("holiday_times");
                    Log.d(TAG, "Removed holiday_times from page order (disabled)");
                }
                
                // Ensure omer_counting is in pageOrder if visible
                boolean omerCountingVisible = pageVisibility.getOrDefault("omer_counting", false);
                if (omerCountingVisible && !pageOrder.contains("omer_counting")) {
                    pageOrder.add("omer_counting");
                    Log.d(TAG, "Added omer_counting to page order: " + pageOrder);
                } else if (!omerCountingVisible && pageOrder.contains("omer_counting")) {
                    pageOrder.remove("omer_counting");
                    Log.d(TAG, "Removed omer_counting from page order (disabled)");
                }
                
                // Ensure memorial_all is in pageOrder if visible
                boolean memorialAllVisible = pageVisibility.getOrDefault("memorial_all", false);
                if (memorialAllVisible && !pageOrder.contains("memorial_all")) {
                    int memorialIndex = pageOrder.indexOf("memorial");
                    if (memorialIndex >= 0) {
                        pageOrder.add(memorialIndex + 1, "memorial_all");
                    } else {
                        pageOrder.add(0, "memorial_all");
                    }
                    Log.d(TAG, "Added memorial_all to page order: " + pageOrder);
                } else if (!memorialAllVisible && pageOrder.contains("memorial_all")) {
                    pageOrder.remove("memorial_all");
                    Log.d(TAG, "Removed memorial_all from page order (disabled)");
                }
                
                ensureHanukkahInOrder();
                // A missing synagogueName overwrites the stored name with an empty string;
                // surrounding whitespace is trimmed.
                synagogueName = settings.optString("synagogueName", "").trim();
                CityZmanim.onServerLocation(context, settings.optJSONObject("location"));
                
                // Save to SharedPreferences cache
                saveToPreferences(context);
                
                // Notify listeners of update
                SettingsUpdateListener listener = updateListener;
                if (listener != null) {
                    listener.onSettingsUpdated();
                }
            } else {
                Log.w(TAG, "Failed to load display settings from server, using cached/defaults");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading display settings from server", e);
        }
    }
    
    /**
     * Saves current display settings to SharedPreferences cache.
     * Ensures announcements, holiday_times and omer_counting are included if visible before saving.
     * 
     * @param context Application context
     */
    private static void saveToPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        // Ensure announcements is in pageOrder if visible (defensive check)
        if (pageVisibility.getOrDefault("announcements", true) && !pageOrder.contains("announcements")) {
            pageOrder.add("announcements");
            Log.d(TAG, "Added announcements to page order before saving: " + pageOrder);
        }
        
        // Ensure holiday_times is in pageOrder if visible (defensive check)
        if (pageVisibility.getOrDefault("holiday_times", true) && !pageOrder.contains("holiday_times")) {
            // Add after shabbat_times if it exists, otherwise at end
            int shabbatIndex = pageOrder.indexOf("shabbat_times");
            if (shabbatIndex >= 0) {
                pageOrder.add(shabbatIndex + 1, "holiday_times");
            } else {
                pageOrder.add("holiday_times");
            }
            Log.d(TAG, "Added holiday_times to page order before saving: " + pageOrder);
        }
        
        // Ensure omer_counting is in pageOrder if visible (defensive check)
        if (pageVisibility.getOrDefault("omer_counting", false) && !pageOrder.contains("omer_counting")) {
            pageOrder.add("omer_counting");
            Log.d(TAG, "Added omer_counting to page order before saving: " + pageOrder);
        }
        
        // Save page order as JSON array
        JSONArray pageOrderArray = new JSONArray();
        for (String page : pageOrder) {
            pageOrderArray.put(page);
        }
        editor.putString(KEY_PAGE_ORDER, pageOrderArray.toString());
        
        // Save page visibility as JSON object
        JSONObject pageVisibilityObj = new JSONObject();
        // Every visibility entry is written, including defaults the server never sent.
        for (Map.Entry<String, Boolean> entry : pageVisibility.entrySet()) {
            try {
                pageVisibilityObj.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                Log.e(TAG, "Error saving visibility for " + entry.getKey(), e);
            }
        }
        editor.putString(KEY_PAGE_VISIBILITY, pageVisibilityObj.toString());
        
        editor.putLong(KEY_ROTATION_INTERVAL, rotationInterval);
        editor.putString(KEY_SYNAGOGUE_NAME, synagogueName);
        editor.putString(KEY_THEME, theme);
        editor.putBoolean(KEY_HOLIDAY_PREVIEW_ENABLED, holidayPreviewEnabled);
        editor.putString(KEY_HOLIDAY_PREVIEW_TYPE, holidayPreviewType);
        editor.putString(KEY_HOLIDAY_PREVIEW_PHASE, holidayPreviewPhase);
        editor.putBoolean(KEY_SETTINGS_LOADED, true);
        
        // apply writes to disk asynchronously; the in-memory fields are already updated.
        editor.apply();
        Log.d(TAG, "Display settings saved to preferences");
    }
    
    /**
     * Returns the ordered list of pages to display, filtered by visibility settings.
     * Hanukkah page is hidden when not in Hanukkah season, and holiday_times is hidden
     * when holiday times should not be shown based on current date.
     * A debug page, if set, is appended at the end.
     * 
     * @return List of page identifiers in display order (e.g., "memorial", "mishna_daily", "hanukkah")
     */
    public static List<String> getPageOrder() {
        List<String> result = new ArrayList<>();
        for (String page : pageOrder) {
            // Pages with no visibility entry, such as a server-sent name outside the defaults,
            // count as visible.
            if (!pageVisibility.getOrDefault(page, true)) continue;
            // Before init, appContext is null and holiday_times is shown without the date check.
            if ("holiday_times".equals(page) && appContext != null
                    && !HolidayCalendar.shouldShowHolidayScreen(appContext)) continue;
            if ("hanukkah".equals(page) && !HanukkahCalendar.isInSeason()) continue;
            result.add(page);
        }
        // The debug page is appended even when its visibility is false or it is out of season, but
        // never twice.
        if (debugPage != null && !result.contains(debugPage)) {
            result.add(debugPage);
        }
        return result;
    }

    
    /**
     * Ensures the Hanukkah page is included in pageOrder if enabled.
     * Inserts Hanukkah after memorial page if available, otherwise at the start. Removes Hanukkah if disabled.
     */
    private static void ensureHanukkahInOrder() {
        boolean hanukkahVisible = pageVisibility.getOrDefault("hanukkah", true);
        // When visible, hanukkah goes right after memorial, or first if memorial is absent.
        if (hanukkahVisible && !pageOrder.contains("hanukkah")) {
            int memorialIndex = pageOrder.indexOf("memorial");
            int insertIndex = (memorialIndex >= 0) ? memorialIndex + 1 : 0;
            pageOrder.add(insertIndex, "hanukkah");
        } else if (!hanukkahVisible) {
            // remove drops only the first occurrence.
            pageOrder.remove("hanukkah");
        }
    }
    
    /**
     * Returns the synagogue name configured in display settings.
     * 
     * @return Synagogue name, or empty string if not set
     */
    public static String getSynagogueName() {
        String name = synagogueName;
        if (name == null) return "";
        return name;
    }
    
    /**
     * Returns the rotation interval in milliseconds between page transitions.
     * 
     * @return Rotation interval in milliseconds (default: 10000ms = 10 seconds)
     */
    public static long getRotationInterval() {
        return rotationInterval;
    }
    
    /**
     * Checks if a specific page is visible in the display.
     * Hanukkah page is hidden when not in Hanukkah season, and holiday_times is hidden
     * when holiday times should not be shown based on current date.
     * 
     * @param pageName Page identifier (e.g., "memorial", "mishna_daily", "hanukkah")
     * @return true if the page should be displayed, false otherwise
     */
    public static boolean isPageVisible(String pageName) {
        // Applies the same gates as getPageOrder, but knows nothing of the debug page; an unknown
        // page name returns true.
        if ("holiday_times".equals(pageName) && appContext != null
                && !HolidayCalendar.shouldShowHolidayScreen(appContext)) return false;
        if ("hanukkah".equals(pageName) && !HanukkahCalendar.isInSeason()) return false;
        return pageVisibility.getOrDefault(pageName, true);
    }
    
    /**
     * Checks if holiday preview mode is enabled.
     * 
     * @return true if holiday preview is enabled, false otherwise
     */
    public static boolean isHolidayPreviewEnabled() {
        return holidayPreviewEnabled;
    }
    
    /**
     * Returns the holiday type for preview (e.g., "rosh_hashanah").
     * 
     * @return Holiday preview type identifier
     */
    public static String getHolidayPreviewType() {
        return holidayPreviewType;
    }
    
    /**
     * Returns the holiday phase for preview (e.g., "all").
     * 
     * @return Holiday preview phase identifier
     */
    public static String getHolidayPreviewPhase() {
        return holidayPreviewPhase;
    }
    
    /**
     * Returns the index of a page in the display order list.
     * 
     * @param pageName Page identifier (e.g., "memorial", "mishna_daily")
     * @return Zero-based index of the page, or -1 if not found
     */
    public static int getPageIndex(String pageName) {
        // The index is into the filtered list, so it shifts as pages go in and out of season or
        // visibility.
        List<String> order = getPageOrder();
        return order.indexOf(pageName);
    }
    
    /**
     * Returns the currently active theme name.
     * 
     * @return Theme name (e.g., "classic", "curtain")
     */
    public static String getTheme() {
        return theme;
    }
    
    
    /**
     * Returns the drawable resource ID for a page background based on the current theme.
     * Supports classic and curtain themes with different background images.
     * 
     * @param context Application context
     * @param pageType Page identifier (e.g., "memorial", "shabbat_times", "halacha_daily")
     * @return Drawable resource ID, or 0 if not found
     */
    public static int getBackgroundDrawable(Context context, String pageType) {
        // Reads theme once so the log and the branch use the same value even if a server update
        // changes it meanwhile.
        final String currentTheme = theme;
        final boolean isCurtainTheme = "curtain".equals(currentTheme);
        
        // Debug logging to help troubleshoot theme issues
        Log.d(TAG, "getBackgroundDrawable called - theme: " + currentTheme + ", isCurtainTheme: " + isCurtainTheme + ", pageType: " + pageType);
        
        if (isCurtainTheme) {
            // Curtain theme uses classic_curtain_background_image for all pages
            int resId = context.getResources().getIdentifier("classic_curtain_background_image", "drawable", context.getPackageName());
            Log.d(TAG, "Curtain theme - returning drawable ID: " + resId);
            return resId;
        }
        
        // Classic theme
        switch (pageType) {
            case "memorial":
            case "memorial_all":
                return context.getResources().getIdentifier("memorial_background_image", "drawable", context.getPackageName());
            case "shabbat_times":
            case "holiday_times":
                return context.getResources().getIdentifier("shabbat_background", "drawable", context.getPackageName());
            case "daily_times":
            case "halacha_daily":
            case "mishna_daily":
            case "announcements":
            default:
                return context.getResources().getIdentifier("daily_times_background_drawable", "drawable", context.getPackageName());
        }
    }
    
    /**
     * Returns the drawable resource ID for a card element based on the current theme.
     * Supports classic and curtain themes with different card styles.
     * 
     * @param context Application context
     * @param cardType Card type identifier (e.g., "card", "section", "shabbat_large", "shabbat_transparent")
     * @return Drawable resource ID, or 0 if not found
     */
    public static int getCardDrawable(Context context, String cardType) {
        String drawableName;
        boolean isCurtainTheme = "curtain".equals(theme);
        
        Log.d(TAG, "getCardDrawable called - theme: " + theme + ", isCurtainTheme: " + isCurtainTheme + ", cardType: " + cardType);
        
        if (isCurtainTheme) {
            // Curtain theme uses different card drawables
            switch (cardType) {
                case "shabbat_large":
                    drawableName = "curtain_shabbat_card_large";
                    break;
                case "shabbat_transparent":
                    drawableName = "curtain_shabbat_card_transparent";
                    break;
                case "section":
                    drawableName = "curtain_times_section";
                    break;
                case "card":
                default:
                    drawableName = "curtain_times_card";
                    break;
            }
        } else {
            // Classic theme card drawables
            switch (cardType) {
                case "shabbat_large":
                    drawableName = "shabbat_card_large";
                    break;
                case "shabbat_transparent":
                    drawableName = "shabbat_card_transparent";
                    break;
                case "section":
                    drawableName = "daily_times_section";
                    break;
                case "card":
                default:
                    drawableName = "daily_times_card";
                    break;
            }
        }
        
        int resId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        Log.d(TAG, "getCardDrawable - drawableName: " + drawableName + ", resId: " + resId);
        return resId;
    }
    
    /**
     * Returns the drawable resource ID for a transparent card based on the current theme.
     * 
     * @param context Application context
     * @return Drawable resource ID, or 0 if not found
     */
    public static int getTransparentCardDrawable(Context context) {
        String drawableName = "curtain".equals(theme) ? "curtain_transparent_card" : "transparent_card";
        int resId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        Log.d(TAG, "getTransparentCardDrawable - drawableName: " + drawableName + ", resId: " + resId);
        return resId;
    }
    
    /**
     * Returns the drawable resource ID for the memorial frame based on the current theme.
     * For classic theme: uses wooden_frame_image
     * For curtain theme: uses curtain_memorial_frame
     * 
     * @param context Application context
     * @return Drawable resource ID, or 0 if not found
     */
    public static int getMemorialFrameDrawable(Context context) {
        String drawableName;
        boolean isCurtainTheme = "curtain".equals(theme);
        
        // Always log theme check for debugging
        Log.d(TAG, "getMemorialFrameDrawable called - theme: " + theme + ", isCurtainTheme: " + isCurtainTheme + ", theme variable value: " + theme);
        
        if (isCurtainTheme) {
            // Curtain theme uses curtain-themed memorial frame
            drawableName = "curtain_memorial_frame";
        } else {
            // Classic theme uses wooden frame
            drawableName = "wooden_frame_image";
        }
        
        int resId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        // If drawable not found, fallback to wooden frame
        if (resId == 0) {
            Log.w(TAG, "Drawable not found: " + drawableName + ", falling back to wooden_frame_image");
            resId = context.getResources().getIdentifier("wooden_frame_image", "drawable", context.getPackageName());
        }
        
        Log.d(TAG, "getMemorialFrameDrawable - drawableName: " + drawableName + ", resId: " + resId);
        return resId;
    }
}
