/*
 * Chooses which city's times and holiday files the zmanim engine reads. When no complete
 * downloaded pair is active, it falls back to the files in the app's assets. init restores the
 * last saved city from shared preferences. onServerLocation either returns to the bundled data or
 * starts one background download, which fetches both files, checks them and writes them as .part
 * files. Then, under the class lock, the download renames the files, saves the city, activates it
 * and prunes old files. openTimes, openHolidays and cityName read the volatile active field
 * without the lock, and every switch goes through activate, which resets TimesDatabase and bumps
 * generation.
 */
package com.galvevel.memorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The city whose zmanim the board shows.
 *
 * The app ships with the times and holidays of one city. When the server
 * names another city for the device, this downloads that city's files,
 * keeps them in the app's files directory, remembers the city, and points
 * {@link TimesDatabase} and {@link HanukkahCalendar} at it.
 */
public final class CityZmanim {

    /**
     * Immutable snapshot of one city's location and file version; save persists the same fields
     * and init restores them, so adding a field means touching both.
     */
    static final class City {
        final int geonameid;
        final String name;
        final double latitude;
        final double longitude;
        /**
         * Minutes passed to HanukkahCalendar.setLocation; it defaults to 18 both when read from
         * preferences and when read from the server's JSON.
         */
        final int candleOffsetMinutes;
        /**
         * Compared with the server's version string to decide whether a city already in use needs
         * a fresh download.
         */
        final String version;

        City(int geonameid, String name, double latitude, double longitude,
                int candleOffsetMinutes, String version) {
            this.geonameid = geonameid;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.candleOffsetMinutes = candleOffsetMinutes;
            this.version = version;
        }
    }

    private static final String TAG = "CityZmanim";
    /**
     * Shared-preferences file holding the saved city; save writes it and init reads it.
     */
    private static final String PREFS = "city_zmanim";
    /**
     * Subdirectory of the app's files directory; deleteFilesExcept treats every file in it as
     * belonging to this class and may delete it.
     */
    private static final String DIR = "zmanim";

    /** The city the bundled fallback files are for; not worth a download. */
    public static final int BUNDLED_GEONAMEID = 294801;

    /** The name shown while the bundled files are in use. */
    private static final String BUNDLED_NAME = "חיפה";

    /**
     * Set by init or, if init has not run, by onServerLocation; dir() and save() dereference it,
     * so one of those must run before any file or preference access.
     */
    private static Context appContext;
    /**
     * Every reader copies this into a local first, so a concurrent switch cannot change it between
     * the null check and the use.
     */
    private static volatile City active; // null = the bundled defaults
    /** Whether a download is in flight. */
    private static volatile boolean downloading;
    /**
     * The city of the server's latest usable answer (null = bundled); a download that finishes
     * for another city is dropped.
     */
    private static volatile City wanted;

    /**
     * Bumped on every change of city so screens built earlier can tell that
     * their data is stale and rebuild.
     */
    private static volatile int generation;

    private CityZmanim() {
    }

    /**
     * Remembers the city saved last time and points the zmanim engine at it.
     */
    public static synchronized void init(Context context) {
        // The application context is kept rather than the caller's, so this static field never
        // holds on to an activity.
        appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // 0 means nothing was saved, which is also what save(null) leaves behind by clearing the
        // file.
        int geonameid = prefs.getInt("geonameid", 0);
        City city = null;
        // The two files travel together: if either is missing, fall back to
        // the bundled data rather than run one city's zmanim under another
        // city's holidays.
        if (geonameid != 0 && geonameid != BUNDLED_GEONAMEID
                && timesFile(geonameid).isFile() && holidaysFile(geonameid).isFile()) {
            try {
                // Latitude and longitude are stored as strings; a missing one parses the empty
                // default, throws NumberFormatException and leaves city null.
                city = new City(geonameid,
                        prefs.getString("name", ""),
                        Double.parseDouble(prefs.getString("latitude", "")),
                        Double.parseDouble(prefs.getString("longitude", "")),
                        prefs.getInt("candleOffsetMinutes", 18),
                        prefs.getString("version", ""));
            } catch (NumberFormatException e) {
                Log.w(TAG, "Saved city is incomplete; using the bundled zmanim");
            }
        }
        // Always called, even with null, so the engine gets a location at startup and generation
        // moves at least once.
        activate(city);
    }

    /** The city the board title should show. */
    public static String cityName() {
        City city = active;
        // An empty saved name shows the bundled name, just as having no city at all does.
        return city != null && !city.name.isEmpty() ? city.name : BUNDLED_NAME;
    }

    /** Changes whenever the city in use does. */
    public static int generation() {
        return generation;
    }

    /**
     * The times database to read: the city's downloaded file when there is
     * one, otherwise the bundled database.
     */
    static InputStream openTimes(Context context) throws IOException {
        // If the active city's file has vanished from disk, this falls through to the bundled
        // asset instead of failing.
        City city = active;
        if (city != null) {
            File file = timesFile(city.geonameid);
            if (file.isFile()) {
                return new FileInputStream(file);
            }
        }
        return context.getApplicationContext().getAssets().open("times-database.json");
    }

    /** The holiday file to read, in the same way as {@link #openTimes}. */
    static InputStream openHolidays(Context context) throws IOException {
        City city = active;
        if (city != null) {
            File file = holidaysFile(city.geonameid);
            if (file.isFile()) {
                return new FileInputStream(file);
            }
        }
        return context.getApplicationContext().getAssets().open("holidays.json");
    }

    /**
     * Called with the city the server resolved for this device. Goes back to
     * the bundled files when the server says so; otherwise downloads that
     * city's files in the background and switches to them once they are in
     * place.
     */
    public static void onServerLocation(Context context, JSONObject location) {
        if (location == null) {
            return;
        }
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        // A missing geonameid reads as 0, which the check below treats as an incomplete answer.
        int geonameid = location.optInt("geonameid", 0);
        // Either the explicit bundled flag or the bundled city's id returns to the assets; nothing
        // is ever downloaded for that city.
        if (location.optBoolean("bundled", false) || geonameid == BUNDLED_GEONAMEID) {
            wanted = null;
            // When already on the bundled data, nothing is saved, activated or deleted.
            if (active != null) {
                Log.i(TAG, "Back to the bundled zmanim");
                // Takes the same lock as init and the rename-and-activate step of a download, so
                // this switch cannot interleave with them.
                synchronized (CityZmanim.class) {
                    // Clear the saved city before switching, so nothing reads
                    // it back after the switch.
                    save(null);
                    activate(null);
                    // 0 matches no file name to keep, so every downloaded file and leftover is
                    // removed.
                    deleteFilesExcept(0);
                }
            }
            return;
        }
        String version = location.optString("version", "");
        // An incomplete answer is ignored and the current city stays in use.
        if (geonameid == 0 || version.isEmpty()
                || !location.has("latitude") || !location.has("longitude")) {
            return;
        }
        City current = active;
        // The same city with a different version still downloads: active city 1234 at version a
        // and a server answer of 1234 at version b fetch both files again.
        if (current != null && current.geonameid == geonameid
                && current.version.equals(version)) {
            wanted = current;
            return; // already in use
        }
        // Only one download runs at a time; an answer arriving meanwhile is dropped, not queued,
        // so a later server answer is needed to pick it up.
        if (downloading) {
            return;
        }
        downloading = true;
        City city = new City(geonameid, location.optString("name", ""),
                location.optDouble("latitude"), location.optDouble("longitude"),
                location.optInt("candleOffsetMinutes", 18), version);
        wanted = city;
        // The network work runs off the calling thread, and the finally clears the flag even when
        // download throws.
        new Thread(() -> {
            try {
                download(city);
            } finally {
                downloading = false;
            }
        }, TAG).start();
    }

    /** Fetches the times and holidays of one city and switches to them. */
    private static void download(City city) {
        String base = ApiConfig.getApiBaseUrl(appContext);
        File timesFile = timesFile(city.geonameid);
        File holidaysFile = holidaysFile(city.geonameid);
        // Downloads land under a .part name first, so a half-written file never sits at the name
        // that init and openTimes look for.
        File timesPart = new File(timesFile.getPath() + ".part");
        File holidaysPart = new File(holidaysFile.getPath() + ".part");
        try {
            // Both bodies are read fully into memory before anything touches disk, so a failure of
            // the second fetch leaves no files behind.
            byte[] times = fetch(base + "/api/public/zmanim/times/" + city.geonameid);
            byte[] holidays = fetch(base + "/api/public/zmanim/holidays/" + city.geonameid);

            // A pack the engine cannot read must never replace a working one.
            JSONObject days = new JSONObject(new String(times, StandardCharsets.UTF_8))
                    .optJSONObject("times");
            // A pack is accepted only with at least 300 entries under times; 280 entries, for
            // example, throw "times file has 280 days" and the old city stays active.
            if (days == null || days.length() < 300) {
                throw new IOException("times file has "
                        + (days == null ? 0 : days.length()) + " days");
            }
            JSONObject pack = new JSONObject(new String(holidays, StandardCharsets.UTF_8));
            if (pack.optJSONArray("seasons") == null) {
                throw new IOException("holidays file has no seasons");
            }

            File dir = dir();
            // The result of mkdirs is not checked; if the directory cannot be created, write
            // throws and the catch below cleans up.
            dir.mkdirs();
            write(timesPart, times);
            write(holidaysPart, holidays);

            // The renames, save, activate and prune run as one step under the class lock, so init
            // and the return to bundled data see either the old city or the new one.
            synchronized (CityZmanim.class) {
                if (wanted != city) {
                    throw new IOException("the server has since asked for another city");
                }
                // Either rename failing lands in the catch below, which removes only the .part
                // files.
                if (!timesPart.renameTo(timesFile) || !holidaysPart.renameTo(holidaysFile)) {
                    throw new IOException("could not move the downloaded files into place");
                }
                // Saved before activating, so the preferences always name the city whose files are
                // now in place.
                save(city);
                activate(city);
                // Keeps only this city's pair, removing the previous city's files and any stray
                // .part files.
                deleteFilesExcept(city.geonameid);
            }
            Log.i(TAG, "Zmanim of " + city.geonameid + " (" + days.length()
                    + " days) in use, version " + city.version);
        } catch (Exception e) {
            // Leave no partial files behind; the board stays on the city it
            // already has.
            Log.w(TAG, "Could not download the zmanim of " + city.geonameid
                    + "; keeping " + cityName(), e);
            // After a successful rename these names no longer exist, so the deletes are harmless
            // no-ops on the paths that reach here.
            timesPart.delete();
            holidaysPart.delete();
        }
    }

    /** Points the engine and the times database at {@code city} (null = bundled). */
    private static void activate(City city) {
        // Set before the reset so that openTimes, which reads this field, serves the new city's
        // file to whatever loads next.
        active = city;
        if (city != null) {
            HanukkahCalendar.setLocation(city.latitude, city.longitude, city.candleOffsetMinutes);
        } else {
            // Fixed location and candle offset used whenever the bundled files are in use.
            HanukkahCalendar.setLocation(HanukkahCalendar.HAIFA_LATITUDE, HanukkahCalendar.HAIFA_LONGITUDE,
                    HanukkahCalendar.HAIFA_FRIDAY_OFFSET_MINUTES);
        }
        // The loaded times belong to the previous city.
        TimesDatabase.reset();
        // The increment is not atomic, but every caller (init, the return to bundled data and
        // download) reaches it while holding the class lock.
        generation++;
    }

    /**
     * Passing null clears the file, so the next init reads geonameid 0 and uses the bundled data.
     */
    private static void save(City city) {
        SharedPreferences.Editor editor =
                appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (city == null) {
            editor.clear();
        } else {
            editor.putInt("geonameid", city.geonameid)
                    .putString("name", city.name)
                    .putString("latitude", Double.toString(city.latitude))
                    .putString("longitude", Double.toString(city.longitude))
                    .putInt("candleOffsetMinutes", city.candleOffsetMinutes)
                    .putString("version", city.version);
        }
        // Synchronous, so the next init() sees it.
        editor.commit();
    }

    private static void deleteFilesExcept(int geonameid) {
        // listFiles returns null when the directory does not exist yet, for example before any
        // download.
        File[] files = dir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // geonameid 0 keeps nothing; otherwise only the exact times-<id>.json and
            // holidays-<id>.json names survive, so .part leftovers are swept as well.
            boolean keep = geonameid != 0
                    && (name.equals("times-" + geonameid + ".json")
                            || name.equals("holidays-" + geonameid + ".json"));
            if (!keep && !file.delete()) {
                Log.w(TAG, "Could not delete " + name);
            }
        }
    }

    private static File dir() {
        // The directory may not exist yet; only download creates it.
        return new File(appContext.getFilesDir(), DIR);
    }

    private static File timesFile(int geonameid) {
        return new File(dir(), "times-" + geonameid + ".json");
    }

    private static File holidaysFile(int geonameid) {
        return new File(dir(), "holidays-" + geonameid + ".json");
    }

    /** Reads the whole body of a 200 answer; any other status is an error. */
    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts are in milliseconds: 15 s to connect and 30 s for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200 throws, so an error page is never taken for a pack.
            int code = connection.getResponseCode();
            if (code != 200) {
                throw new IOException(url + " answered " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                // Starts with 2 MB of capacity to avoid repeated regrowth, though it still grows
                // for larger bodies.
                ByteArrayOutputStream out = new ByteArrayOutputStream(2 * 1024 * 1024);
                byte[] buffer = new byte[65536];
                int read;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Overwrites any earlier file of the same name from the start.
     */
    private static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            // The file must be fully on disk before it is renamed into place.
            out.getFD().sync();
        }
    }
}
