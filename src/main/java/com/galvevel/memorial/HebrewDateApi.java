package com.galvevel.memorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galvevel.memorial.HebrewDateUtils.HebrewDate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Service for fetching Hebrew dates from Hebcal API
 * Falls back to cached dates if API is unavailable
 * Caches the current day's date to minimize API calls
 */
public class HebrewDateApi {
    private static final String TAG = "HebrewDateApi";
    private static final String API_BASE_URL = "https://www.hebcal.com/converter";

    // SharedPreferences for persistent caching (survives app restarts)
    private static final String PREFS_NAME = "HebrewDateCache";
    private static final String KEY_CACHED_DAY = "cached_day";
    private static final String KEY_CACHED_MONTH = "cached_month";
    private static final String KEY_CACHED_DATE_STRING = "cached_date_string";
    private static final String KEY_CACHED_TIMESTAMP = "cached_timestamp";
    private static final String KEY_CACHED_GREGORIAN_YEAR = "cached_gregorian_year";
    private static final String KEY_CACHED_GREGORIAN_DAY_OF_YEAR = "cached_gregorian_day_of_year"; // 1-365/366

    // Cache for today's Hebrew date to minimize API calls (in-memory)
    private static HebrewDate cachedTodayHebrewDate = null;
    private static Calendar cachedDate = null; // The date that was cached
    private static Context appContext = null; // Application context for SharedPreferences

    // Map English month names from API to Hebrew month names
    private static final Map<String, String> MONTH_NAME_MAP = new HashMap<>();
    static {
        MONTH_NAME_MAP.put("Nisan", "ניסן");
        MONTH_NAME_MAP.put("Iyyar", "אייר");
        MONTH_NAME_MAP.put("Sivan", "סיוון");
        MONTH_NAME_MAP.put("Tammuz", "תמוז");
        MONTH_NAME_MAP.put("Av", "אב");
        MONTH_NAME_MAP.put("Elul", "אלול");
        MONTH_NAME_MAP.put("Tishrei", "תשרי");
        MONTH_NAME_MAP.put("Cheshvan", "חשוון");
        MONTH_NAME_MAP.put("Kislev", "כסלו");
        MONTH_NAME_MAP.put("Tevet", "טבת");
        MONTH_NAME_MAP.put("Shevat", "שבט");
        MONTH_NAME_MAP.put("Adar", "אדר");
        MONTH_NAME_MAP.put("Adar I", "אדר א");
        MONTH_NAME_MAP.put("Adar II", "אדר ב");
        // Also handle alternate spellings
        MONTH_NAME_MAP.put("Sh'vat", "שבט");
        MONTH_NAME_MAP.put("Tamuz", "תמוז");
    }

    /**
     * Callback interface for Hebrew date API responses
     */
    public interface HebrewDateCallback {
        void onSuccess(HebrewDate hebrewDate, String dateString);
        void onError(String error);
    }

    /**
     * Initialize the API with application context
     * This should be called when the app starts
     * The cache will persist across app restarts using SharedPreferences
     * Also attempts to load today's Hebrew date from the persistent cache immediately
     */
    public static void init(Context context) {
        // The application context is kept so no Activity is held by this static field. Until init
        // runs, the asset and preference paths return null and only the network path works.
        appContext = context.getApplicationContext();

        // Immediately try to load today's Hebrew date from the persistent cache
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
        // Loading here fills the memory cache for today, so the first getTodayHebrewDate call can
        // answer synchronously.
        HebrewDate immediateDate = loadCachedDateFromPrefs(today);
        if (immediateDate != null) {
            cachedTodayHebrewDate = immediateDate;
            cachedDate = (Calendar) today.clone();
        } else {
            cachedTodayHebrewDate = null;
            cachedDate = null;
        }
    }

    /**
     * Get today's Hebrew date
     * Checks memory cache first, then persistent cache, then the local file, then calls API if needed
     * @param callback Callback to receive the result
     */
    public static void getTodayHebrewDate(HebrewDateCallback callback) {
        // Get current Gregorian date in Israel timezone
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));

        // Check if we have a cached date for today (in memory)
        if (cachedTodayHebrewDate != null && cachedDate != null) {
            // Check if the cached date is for today
            if (cachedDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                cachedDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                // Return cached date immediately
                String dateString = formatHebrewDateString(cachedTodayHebrewDate);
                // Memory and preference hits call the callback at once on the caller's thread.
                // Misses call it later from a background thread, so callers must not assume which
                // thread runs it.
                callback.onSuccess(cachedTodayHebrewDate, dateString);
                return;
            }
        }

        // Check persistent cache (loads from SharedPreferences if available)
        HebrewDate prefsDate = loadCachedDateFromPrefs(today);
        // loadCachedDateFromPrefs also sets the static cachedDate and cachedTodayHebrewDate when
        // it finds a valid entry, so checking HebrewDateApi.cachedDate here only passes after that
        // load succeeded.
        if (prefsDate != null && HebrewDateApi.cachedDate != null &&
            HebrewDateApi.cachedDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            HebrewDateApi.cachedDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            cachedTodayHebrewDate = prefsDate;
            String dateString = formatHebrewDateString(cachedTodayHebrewDate);
            callback.onSuccess(cachedTodayHebrewDate, dateString);
            return;
        }

        // Cache miss or expired - try to load from local file first
        // Run in background thread to avoid blocking UI
        new Thread(() -> {
            try {
                // Try loading from local file (FAST - no API call)
                HebrewDate localHebrewDate = loadHebrewDateFromLocalFile(today);
                // A null here means no context, no asset, no entry for today, or an unknown month.
                // Every one of these falls through to the network call.
                if (localHebrewDate != null) {
                    // Update memory cache
                    cachedTodayHebrewDate = localHebrewDate;
                    // The Calendar is cloned so the cached day stays fixed even if the caller's
                    // instance is changed later.
                    HebrewDateApi.cachedDate = (Calendar) today.clone();

                    // Format date string
                    String dateString = formatHebrewDateString(localHebrewDate);

                    // Save to persistent cache
                    saveCachedDateToPrefs(localHebrewDate, dateString);

                    callback.onSuccess(localHebrewDate, dateString);
                    return;
                }
            } catch (Exception e) {
                // If local file fails, fall back to API
                Log.d(TAG, "Could not load Hebrew date from local file, trying API", e);
            }

            // Cache miss or local file failed - make API call as last resort
            makeApiCall(today, callback);
        }).start();
    }

    /**
     * Load Hebrew date from local assets file (hebrew-dates.json)
     * This is FAST and doesn't require network - uses today's Israel date
     */
    private static HebrewDate loadHebrewDateFromLocalFile(Calendar date) {
        if (appContext == null) {
            return null; // Context not initialized yet
        }

        try {
            // Load single date for today (not range)
            Calendar todayIsrael = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
            int year = todayIsrael.get(Calendar.YEAR);
            int month = todayIsrael.get(Calendar.MONTH) + 1; // 1-12
            int day = todayIsrael.get(Calendar.DAY_OF_MONTH);
            // The asset key is built from the current Israel date, zero-padded as yyyy-MM-dd. For
            // example, 5 March 2025 gives "2025-03-05". The +1 on the line above turns
            // Calendar.MONTH (0-11) into 1-12.
            String dateKey = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);

            // Read JSON file from assets
            InputStream is = appContext.getAssets().open("hebrew-dates.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String jsonString = new String(buffer, StandardCharsets.UTF_8);

            // The asset is one JSON object keyed by date string. Each value holds an int "day" and
            // an English month name under "month".
            JSONObject json = new JSONObject(jsonString);

            // Get date directly
            if (json.has(dateKey)) {
                JSONObject dateObj = json.getJSONObject(dateKey);
                int hebDay = dateObj.getInt("day");
                String monthName = dateObj.getString("month");

                // Convert English month name to Hebrew month number
                Integer monthNum = null;
                // The month is resolved in two steps: English name to Hebrew name via
                // MONTH_NAME_MAP, then Hebrew name to number via HebrewDateUtils.HEBREW_MONTHS. A
                // name missing at either step leaves monthNum null, and the method falls through
                // to return null so the caller tries the API.
                String hebrewMonthName = MONTH_NAME_MAP.get(monthName);
                if (hebrewMonthName != null) {
                    monthNum = HebrewDateUtils.HEBREW_MONTHS.get(hebrewMonthName);
                }

                if (monthNum != null) {
                    Log.d(TAG, "Loaded Hebrew date from local file: " + dateKey);
                    return new HebrewDate(hebDay, monthNum);
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Hebrew dates file not found or error reading it", e);
            // File might not exist or JSON might be invalid, that's OK
        }

        return null;
    }

    /**
     * Make API call to get Hebrew date
     */
    private static void makeApiCall(Calendar today, HebrewDateCallback callback) {
        // This starts a second thread even though the caller is already off the main thread. The
        // callback then runs on this inner thread.
        new Thread(() -> {
            try {
                // Get current Gregorian date in Israel timezone
                Calendar israelTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));

                // Extract day, month, year from Israel timezone
                int year = israelTime.get(Calendar.YEAR);
                // Example request for 5 March 2025: ?cfg=json&gy=2025&gm=3&gd=5.
                int month = israelTime.get(Calendar.MONTH) + 1; // Calendar.MONTH is 0-indexed, API expects 1-indexed
                int day = israelTime.get(Calendar.DATE);

                // Build API URL:
                // https://www.hebcal.com/converter?cfg=json&gy=YYYY&gm=M&gd=D
                String urlString = String.format(
                    "%s?cfg=json&gy=%d&gm=%d&gd=%d",
                    API_BASE_URL,
                    year,
                    month,
                    day
                );

                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // The 5000 ms limits apply separately to connect and to read, so one attempt can
                // take up to about 10 seconds before falling back.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                int responseCode = connection.getResponseCode();
                // Only HTTP 200 is parsed. Any other status, such as 404 or 503, is reported
                // through onError with the code and no cached fallback.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Read response
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream())
                    );
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    // Parse JSON response: {"hy": hebrewYear, "hm": hebrewMonthName, "hd": hebrewDay, ...}
                    JSONObject json = new JSONObject(response.toString());
                    int hebrewDay = json.getInt("hd");
                    String hebrewMonthApiName = json.getString("hm"); // English name from API

                    // Convert English month name to Hebrew month number
                    Integer hebrewMonthNum = null;
                    String hebrewMonthName = MONTH_NAME_MAP.get(hebrewMonthApiName);
                    if (hebrewMonthName != null) {
                        hebrewMonthNum = HebrewDateUtils.HEBREW_MONTHS.get(hebrewMonthName);
                    }

                    // An unmapped month name from the API is reported as an error. It is not
                    // cached and no fallback is tried.
                    if (hebrewMonthNum == null) {
                        callback.onError("Unknown Hebrew month: " + hebrewMonthApiName);
                        return;
                    }

                    // Cache the result (in-memory)
                    cachedTodayHebrewDate = new HebrewDate(hebrewDay, hebrewMonthNum);
                    cachedDate = (Calendar) israelTime.clone();

                    String hebrewDateString = formatHebrewDateString(cachedTodayHebrewDate);

                    // Save to persistent cache
                    saveCachedDateToPrefs(cachedTodayHebrewDate, hebrewDateString);

                    callback.onSuccess(cachedTodayHebrewDate, hebrewDateString);
                } else {
                    callback.onError("API returned error code: " + responseCode);
                }

                connection.disconnect();

            } catch (Exception e) {
                // Only exceptions (connection failure, timeout, bad JSON, missing keys) reach
                // these fallbacks. A non-200 status goes straight to onError instead.
                Log.e(TAG, "Error fetching Hebrew date from API: " + e.getMessage());

                // Try to use cached date as fallback (memory cache)
                if (cachedTodayHebrewDate != null) {
                    Log.d(TAG, "Using cached Hebrew date for offline mode");
                    String dateString = formatHebrewDateString(cachedTodayHebrewDate);
                    callback.onSuccess(cachedTodayHebrewDate, dateString);
                    return;
                }

                // Try to load from persistent cache
                HebrewDate persistentCached = loadCachedDateFromPrefs(today);
                if (persistentCached != null) {
                    Log.d(TAG, "Using Hebrew date from persistent cache for offline mode");
                    // Update memory cache
                    cachedTodayHebrewDate = persistentCached;
                    HebrewDateApi.cachedDate = (Calendar) today.clone();
                    String dateString = formatHebrewDateString(persistentCached);
                    callback.onSuccess(persistentCached, dateString);
                    return;
                }

                // Last resort: try local calculation (approximate)
                Log.d(TAG, "Calculating approximate Hebrew date locally");
                HebrewDate approximateDate = calculateApproximateHebrewDate(today);
                if (approximateDate != null) {
                    cachedTodayHebrewDate = approximateDate;
                    HebrewDateApi.cachedDate = (Calendar) today.clone();
                    String dateString = formatHebrewDateString(approximateDate);
                    callback.onSuccess(approximateDate, dateString);
                } else {
                    callback.onError(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Calculate approximate Hebrew date locally without API
     * This is a fallback when API is unavailable
     */
    private static HebrewDate calculateApproximateHebrewDate(Calendar gregorianDate) {
        try {
            // For now, return null to indicate failure (user can try again when online)
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error calculating approximate Hebrew date", e);
            return null;
        }
    }

    /**
     * Format Hebrew date as string (e.g., "כג ניסן" for 23 Nisan)
     */
    private static String formatHebrewDateString(HebrewDate hebrewDate) {
        // A null date formats as an empty string rather than throwing.
        if (hebrewDate == null) return "";

        String dayHebrew = convertNumberToHebrew(hebrewDate.day);
        String monthName = getMonthName(hebrewDate.month);

        return dayHebrew + " " + monthName;
    }

    /**
     * Convert number to Hebrew numerals (1-30)
     */
    private static String convertNumberToHebrew(int number) {
        // Values outside 1-30 are shown as plain decimal digits, e.g. 31 becomes "31".
        if (number < 1 || number > 30) return String.valueOf(number);

        // Index 0 is a placeholder so that the array index equals the day number.
        String[] hebrewNumbers = {
            "", "א", "ב", "ג", "ד", "ה", "ו", "ז", "ח", "ט",
            "י", "יא", "יב", "יג", "יד", "טו", "טז", "יז", "יח", "יט",
            "כ", "כא", "כב", "כג", "כד", "כה", "כו", "כז", "כח", "כט", "ל"
        };

        return hebrewNumbers[number];
    }

    /**
     * Get Hebrew month name from month number
     */
    private static String getMonthName(int month) {
        Map<Integer, String> months = new HashMap<>();
        months.put(1, "ניסן");
        months.put(2, "אייר");
        months.put(3, "סיוון");
        months.put(4, "תמוז");
        months.put(5, "אב");
        months.put(6, "אלול");
        months.put(7, "תשרי");
        months.put(8, "חשוון");
        months.put(9, "כסלו");
        months.put(10, "טבת");
        months.put(11, "שבט");
        months.put(12, "אדר");
        months.put(13, "אדר ב");

        // An unknown month number yields an empty name, so the result is the day followed by a
        // trailing space.
        return months.getOrDefault(month, "");
    }

    /**
     * Get cached today's Hebrew date (if available)
     */
    public static HebrewDate getCachedHebrewDate() {
        if (cachedTodayHebrewDate != null && cachedDate != null) {
            // Check if cached date is still valid for today
            Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
            if (cachedDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                cachedDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                return cachedTodayHebrewDate;
            }
        }
        // Falling back to preferences also repopulates the memory cache when the stored day
        // matches today.
        return loadCachedDateFromPrefs(Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem")));
    }

    /**
     * Format Hebrew date for display
     */
    public static String formatHebrewDate(HebrewDate hebrewDate) {
        return formatHebrewDateString(hebrewDate);
    }

    /**
     * Save Hebrew date to persistent storage (SharedPreferences)
     * This cache will persist across app restarts and is tied to the current Gregorian day
     */
    private static void saveCachedDateToPrefs(HebrewDate hebrewDate, String dateString) {
        if (appContext == null) {
            return; // Context not initialized
        }

        try {
            // Get Gregorian date in Israel timezone (for reference)
            Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));

            // MODE_PRIVATE keeps the file readable only by this app's UID.
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_CACHED_DAY, hebrewDate.day);
            editor.putInt(KEY_CACHED_MONTH, hebrewDate.month);
            editor.putString(KEY_CACHED_DATE_STRING, dateString);
            editor.putLong(KEY_CACHED_TIMESTAMP, System.currentTimeMillis());
            // Store Gregorian day of year for reference
            editor.putInt(KEY_CACHED_GREGORIAN_YEAR, today.get(Calendar.YEAR));
            // The stored Gregorian day comes from the clock at save time. loadCachedDateFromPrefs
            // compares it with the year and day-of-year of the Calendar it is given.
            editor.putInt(KEY_CACHED_GREGORIAN_DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR)); // 1-365/366
            // apply() writes to disk asynchronously. The in-process preferences object is updated
            // immediately, so a load right after this sees the new values.
            editor.apply();

            Log.d(TAG, "Saved Hebrew date to persistent cache: " + dateString + " for Gregorian date: " +
                  today.get(Calendar.YEAR) + "-" + today.get(Calendar.DAY_OF_YEAR));
        } catch (Exception e) {
            Log.e(TAG, "Error saving Hebrew date to cache", e);
        }
    }

    /**
     * Load Hebrew date from persistent storage (SharedPreferences)
     * Returns null if cache is missing or not from the same Gregorian day
     */
    private static HebrewDate loadCachedDateFromPrefs(Calendar today) {
        if (appContext == null) {
            return null; // Context not initialized
        }

        try {
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // -1 is the "never written" default. Any day or month of 0 or below is treated as no
            // cache.
            int cachedDay = prefs.getInt(KEY_CACHED_DAY, -1);
            int cachedMonth = prefs.getInt(KEY_CACHED_MONTH, -1);
            int cachedGregorianYear = prefs.getInt(KEY_CACHED_GREGORIAN_YEAR, -1);
            int cachedGregorianDayOfYear = prefs.getInt(KEY_CACHED_GREGORIAN_DAY_OF_YEAR, -1);

            if (cachedDay <= 0 || cachedMonth <= 0) {
                return null; // Invalid cache
            }

            int todayDayOfYear = today.get(Calendar.DAY_OF_YEAR); // 1-365/366

            // Check if it's the same Gregorian year and day of year
            if (cachedGregorianYear == today.get(Calendar.YEAR) && cachedGregorianDayOfYear == todayDayOfYear) {
                // On a hit this also refreshes the in-memory cache as a side effect. Callers in
                // init, getTodayHebrewDate and getCachedHebrewDate rely on that.
                HebrewDate loaded = new HebrewDate(cachedDay, cachedMonth);
                // Update memory cache
                cachedTodayHebrewDate = loaded;
                HebrewDateApi.cachedDate = (Calendar) today.clone();
                Log.d(TAG, "Loaded Hebrew date from persistent cache (valid for today): " +
                      prefs.getString(KEY_CACHED_DATE_STRING, ""));
                return loaded;
            } else {
                Log.d(TAG, "Cached Hebrew date is outdated. Cached: " +
                      cachedGregorianYear + "-" + cachedGregorianDayOfYear +
                      ", Today: " + today.get(Calendar.YEAR) + "-" + todayDayOfYear);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading Hebrew date from cache", e);
        }

        return null;
    }

    /**
     * Check if a given date is today's Hebrew date
     * @param date The Hebrew date to check
     * @param callback Callback with result: the date when it is today, else null
     */
    public static void isToday(HebrewDate date, HebrewDateCallback callback) {
        getTodayHebrewDate(new HebrewDateCallback() {
            @Override
            public void onSuccess(HebrewDate todayDate, String todayDateString) {
                // Only day and month are compared; HebrewDate here carries no year.
                boolean isToday = todayDate != null && date != null &&
                    todayDate.day == date.day && todayDate.month == date.month;
                callback.onSuccess(isToday ? date : null, todayDateString);
            }

            @Override
            public void onError(String error) {
                // Errors from the lookup are passed through unchanged.
                callback.onError(error);
            }
        });
    }
}
