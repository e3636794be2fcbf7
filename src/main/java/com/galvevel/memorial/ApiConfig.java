package com.galvevel.memorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Runtime API configuration manager.
 * Allows changing API base URL at runtime without rebuilding the APK.
 * Supports both development and production modes.
 * Stores the current URL and mode in SharedPreferences for persistence.
 */
public class ApiConfig {

    private static final String TAG = "ApiConfig";

    private static final String PREFS_NAME = "ApiConfigPrefs";
    private static final String KEY_API_BASE_URL = "api_base_url";
    private static final String KEY_API_MODE = "api_mode";
    private static final String KEY_SYNAGOGUE_ID = "synagogue_id";
    
    // Current mode: "development" or "production"
    public static final String MODE_DEVELOPMENT = "development";
    public static final String MODE_PRODUCTION = "production";

    // Production URL; the JVM system property board.api.url points it elsewhere (runs and tests
    // on this machine use the local server stand-in)
    private static final String PROD_URL_DEFAULT =
            System.getProperty("board.api.url", "https://board-api.example");

    // Default fallback URLs
    // Use 10.0.2.2 for Android Emulator (points to host's localhost)
    // For physical devices, set the actual IP address with setDevelopmentIpAddress()
    private static final String DEV_URL_EMULATOR = "http://10.0.2.2:3000";
    private static final String DEV_URL_LOCALHOST = "http://localhost:3000";
    
    // Current API URL
    private static String apiBaseUrl = null;
    private static String currentMode = null;

    /**
     * Initialize API config. Loads URL and mode from SharedPreferences if available.
     * If no saved configuration exists, defaults to production mode.
     * 
     * @param context Application context
     * @return The base URL for API requests
     */
    public static String init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_API_BASE_URL, null);

        // A saved URL takes precedence, and the mode saved with it is loaded as it stands.
        if (saved != null && !saved.isEmpty()) {
            apiBaseUrl = saved;
            currentMode = prefs.getString(KEY_API_MODE, null);
            Log.d(TAG, "Using saved API URL from preferences: " + apiBaseUrl);
            return apiBaseUrl;
        }

        // Otherwise fall back to the saved mode
        String savedMode = prefs.getString(KEY_API_MODE, null);
        if (savedMode != null) {
            // setApiMode also overwrites the stored URL with the one for that mode.
            setApiMode(context, savedMode);
            return apiBaseUrl;
        }

        // Default to production
        setApiMode(context, MODE_PRODUCTION);
        return apiBaseUrl;
    }

    /**
     * Returns the current API base URL, initializing the configuration first if needed.
     * 
     * @param context Application context
     * @return API base URL
     */
    public static String getApiBaseUrl(Context context) {
        // Lazy initialization: if apiBaseUrl is null, always initialize from SharedPreferences
        // This handles cases where init() wasn't called properly
        if (apiBaseUrl == null) {
            init(context);
        }

        Log.i(TAG, "Getting API Base URL: "+apiBaseUrl);
        
        return apiBaseUrl;
    }

    /**
     * Sets the API mode (development or production) and updates the base URL accordingly.
     * Persists the mode and URL to SharedPreferences so it survives app restarts.
     * 
     * @param context Application context
     * @param mode Either MODE_DEVELOPMENT or MODE_PRODUCTION
     */
    public static void setApiMode(Context context, String mode) {
        currentMode = mode;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // Any other value, including null, falls back to development, and that fallback is what
        // gets persisted.
        if (MODE_DEVELOPMENT.equals(mode)) {
            // Development: use emulator loopback
            apiBaseUrl = DEV_URL_EMULATOR;
            Log.d(TAG, "Set to DEVELOPMENT mode: " + apiBaseUrl);
        } else if (MODE_PRODUCTION.equals(mode)) {
            // Production: use the production URL
            apiBaseUrl = PROD_URL_DEFAULT;
            Log.d(TAG, "Set to PRODUCTION mode: " + apiBaseUrl);
        } else {
            Log.w(TAG, "Unknown mode: " + mode + ", using development");
            currentMode = MODE_DEVELOPMENT;
            apiBaseUrl = DEV_URL_EMULATOR;
        }

        // Save to SharedPreferences for persistence
        prefs.edit()
                .putString(KEY_API_BASE_URL, apiBaseUrl)
                .putString(KEY_API_MODE, currentMode)
                .apply();
    }

    /** Set api base URL at runtime from url. */
    public static void setApiBaseUrl(Context context, String url) {
        if (url != null && !url.isEmpty()) {
            apiBaseUrl = url;
            currentMode = url.contains("ngrok") ? MODE_PRODUCTION : MODE_DEVELOPMENT;
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putString(KEY_API_BASE_URL, apiBaseUrl)
                    .putString(KEY_API_MODE, currentMode)
                    .apply();
            Log.d(TAG, "API base URL set to: " + apiBaseUrl);
        } else {
            Log.w(TAG, "Invalid URL provided, using default");
        }
    }

    /**
     * Get the current API mode (development or production).
     * 
     * @return Current mode string
     */
    public static String getCurrentMode() {
        // Reports development when no mode is set, while isProduction and isDevelopment both
        // return false in that state.
        return currentMode != null ? currentMode : MODE_DEVELOPMENT;
    }

    /**
     * Check if currently in production mode.
     * 
     * @return true if production mode, false otherwise
     */
    public static boolean isProduction() {
        return MODE_PRODUCTION.equals(currentMode);
    }

    /**
     * Check if currently in development mode.
     * 
     * @return true if development mode, false otherwise
     */
    public static boolean isDevelopment() {
        return MODE_DEVELOPMENT.equals(currentMode);
    }

    /**
     * Update development IP address (only applies if in development mode).
     * Use this when you want to use a specific IP instead of the emulator loopback.
     * 
     * @param context Application context
     * @param ipAddress The IP address to use (e.g., "192.168.1.100")
     */
    public static void setDevelopmentIpAddress(Context context, String ipAddress) {
        if (ipAddress != null && !ipAddress.isEmpty()) {
            String newDevUrl = "http://" + ipAddress + ":3000";
            // Takes effect only in development mode; otherwise the call does nothing. The port is
            // always 3000, and the stored mode is left as is.
            if (isDevelopment()) {
                apiBaseUrl = newDevUrl;
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                prefs.edit()
                        .putString(KEY_API_BASE_URL, apiBaseUrl)
                        .apply();
                Log.d(TAG, "Development IP set to: " + newDevUrl);
            }
        }
    }

    /**
     * Get the synagogue ID from SharedPreferences.
     * 
     * @param context Application context
     * @return Synagogue ID or null if not set
     */
    public static String getSynagogueId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_SYNAGOGUE_ID, null);
    }

    /**
     * Set the synagogue ID and persist it to SharedPreferences.
     * 
     * @param context Application context
     * @param synagogueId The synagogue ID to store
     */
    public static void setSynagogueId(Context context, String synagogueId) {
        if (synagogueId != null && !synagogueId.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putString(KEY_SYNAGOGUE_ID, synagogueId.trim())
                    .apply();
            Log.d(TAG, "Synagogue ID set to: " + synagogueId);
        } else {
            Log.w(TAG, "Invalid synagogue ID provided");
        }
    }

    /**
     * Check if synagogue ID has been configured.
     * 
     * @param context Application context
     * @return true if synagogue ID is set, false otherwise
     */
    public static boolean isSynagogueIdConfigured(Context context) {
        String synagogueId = getSynagogueId(context);
        return synagogueId != null && !synagogueId.isEmpty();
    }

}
