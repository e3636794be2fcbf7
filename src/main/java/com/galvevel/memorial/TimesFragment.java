/*
 * Shows a daily zmanim screen. On view creation it binds its views, then a background thread reads
 * the bundled times-database.json, picks today's entry, builds Hebrew-labelled daily, prayer and
 * Shabbat text, and posts that text back to the main thread. The Shabbat section looks up the
 * Friday and Saturday of the current or coming Shabbat in the same table. On that same worker
 * thread it asks the hebcal.com Shabbat API for the weekly portion. Separately, a main-looper
 * handler refreshes the clock, the Gregorian date and the Hebrew date once a minute until the view
 * is destroyed.
 */
package com.galvevel.memorial;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimesFragment extends Fragment {
    private static final String TAG = "TimesFragment";
    /**
     * The seven TextView fields are set in onViewCreated and are only written from the main
     * thread, through posted runnables or runOnUiThread.
     */
    private TextView dailyTimesContent;
    private TextView prayerTimesContent;
    private TextView shabbatTimesContent;
    private TextView shabbatPrayerTimesContent;
    private TextView hebrewDateText;
    private TextView gregorianDateText;
    private TextView currentTimeText;
    /**
     * Bound to the main looper, so the minute-tick runnable and the views it updates run on the UI
     * thread.
     */
    private Handler timeHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the self-reposting tick so onDestroyView can remove exactly that runnable; it is null
     * until startTimeUpdates runs.
     */
    private Runnable timeRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_times, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        dailyTimesContent = view.findViewById(R.id.daily_times_content);
        prayerTimesContent = view.findViewById(R.id.prayer_times_content);
        shabbatTimesContent = view.findViewById(R.id.shabbat_times_content);
        shabbatPrayerTimesContent = view.findViewById(R.id.shabbat_prayer_times_content);
        hebrewDateText = view.findViewById(R.id.hebrew_date);
        gregorianDateText = view.findViewById(R.id.gregorian_date);
        currentTimeText = view.findViewById(R.id.current_time);
        
        // Views must be bound before this call, since the worker thread later posts setText calls
        // on all four content views.
        loadTimes();
        // Update time display immediately and then every minute
        updateTimeDisplay();
        // The first refresh already ran on the line above, so the scheduled tick first fires a
        // minute from now.
        startTimeUpdates();
    }
    
    /**
     * Runs the whole load on a new thread because it reads a large asset and, through getParshah,
     * makes a blocking network call. Every outcome ends by posting text for all four content views
     * to the main looper.
     */
    private void loadTimes() {
            new Thread(() -> {
                try {
                    // Read the bundled times database
                InputStream databaseStream = getContext().getAssets().open("times-database.json");
                        // Sizes the buffer from available() and fills it with a single read; the
                        // bytes are then decoded as UTF-8 and parsed in one go.
                        byte[] buffer = new byte[databaseStream.available()];
                        databaseStream.read(buffer);
                        databaseStream.close();
                String databaseJson = new String(buffer, StandardCharsets.UTF_8);
                
                JSONObject database = new JSONObject(databaseJson);
                // Only the top-level "times" object is used; its keys are "yyyy-MM-dd" strings
                // mapping to day objects that hold a nested "times" object of ISO timestamps.
                JSONObject times = database.optJSONObject("times");
                        
                        if (times == null) {
                    // Caught below and shown as the error message in all four views.
                    throw new Exception("Times object not found in database");
                        }
                        
                        // Get today's date string
                        Calendar today = Calendar.getInstance();
                        // Uses the device's default time zone, while updateTimeDisplay reads the
                        // clock in Asia/Jerusalem, so near midnight the two can name different
                        // days.
                        int year = today.get(Calendar.YEAR);
                        int month = today.get(Calendar.MONTH) + 1;
                        int day = today.get(Calendar.DAY_OF_MONTH);
                // Zero-padded with Locale.US so the key matches the table's format, e.g.
                // 2024-01-05 rather than 2024-1-5.
                String todayStr = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
                
                        JSONObject todayTimes = times.optJSONObject(todayStr);
                
                        // If today's date not found, try to get first available date
                        if (todayTimes == null && times.length() > 0) {
                            // Falls back to whichever day the key iterator yields first. The
                            // Shabbat part below still works from the real today, so it can
                            // describe a different week than the daily figures.
                            Iterator<String> keys = times.keys();
                            if (keys.hasNext()) {
                                todayTimes = times.optJSONObject(keys.next());
                            }
                        }
                        
                        if (todayTimes != null) {
                // A day entry without a nested "times" object is treated like a missing day.
                JSONObject timesData = todayTimes.optJSONObject("times");
                        if (timesData != null) {
                    // Format times for display
                    StringBuilder dailyContent = new StringBuilder();
                    // Each value goes through formatTime, so a missing key leaves an empty value
                    // after its label rather than failing.
                    dailyContent.append("עלות השחר: ").append(formatTime(timesData.optString("alotHaShachar",""))).append("\n\n");
                    dailyContent.append("הנץ החמה: ").append(formatTime(timesData.optString("sunrise",""))).append("\n\n");
                    dailyContent.append("חצות היום: ").append(formatTime(timesData.optString("chatzot",""))).append("\n\n");
                    dailyContent.append("שקיעת החמה: ").append(formatTime(timesData.optString("sunset",""))).append("\n\n");
                    dailyContent.append("צאת הכוכבים: ").append(formatTime(timesData.optString("tzeit42min",""))).append("\n");
                    
                    StringBuilder prayerContent = new StringBuilder();
                    prayerContent.append("סוף זמן קריאת שמע: ").append(formatTime(timesData.optString("sofZmanShma",""))).append("\n\n");
                    prayerContent.append("סוף זמן תפילה: ").append(formatTime(timesData.optString("sofZmanTfilla",""))).append("\n\n");
                    prayerContent.append("מנחה גדולה: ").append(formatTime(timesData.optString("minchaGedola",""))).append("\n\n");
                    prayerContent.append("מנחה קטנה: ").append(formatTime(timesData.optString("minchaKetana",""))).append("\n\n");
                    prayerContent.append("פלג המנחה: ").append(formatTime(timesData.optString("plagHaMincha",""))).append("\n");
                    
                    // Get Shabbat times
                        int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
                            // Saturday is handled on its own because on Shabbat itself the Friday
                            // is one day behind, not ahead.
                            boolean isSaturday = dayOfWeek == Calendar.SATURDAY;
                    
                            StringBuilder shabbatContent = new StringBuilder();
                            StringBuilder shabbatPrayerContent = new StringBuilder();

                            // Friday of the Shabbat to show, and its Saturday
                            Calendar fridayCal = (Calendar) today.clone();
                            // Both clones start at today; on a Saturday havdalaCal stays on today
                            // and only fridayCal moves back a day.
                            Calendar havdalaCal = (Calendar) today.clone();
                            
                            if (isSaturday) {
                                // If today is Saturday, use yesterday for candle lighting (Friday evening)
                                fridayCal.add(Calendar.DAY_OF_MONTH, -1);
                                // For Havdalah, use today (tonight)
                            } else {
                                // Days until the next Friday; 0 on a Friday, whose evening begins Shabbat
                                int daysUntilFriday = (13 - dayOfWeek) % 7;
                                // With Calendar's Sunday=1 through Friday=6, Sunday gives
                                // (13-1)%7=5, Thursday gives 8%7=1 and Friday gives 0; the
                                // Saturday used for Havdalah is always one day after that Friday.
                                fridayCal.add(Calendar.DAY_OF_MONTH, daysUntilFriday);
                                havdalaCal.add(Calendar.DAY_OF_MONTH, daysUntilFriday + 1);
                            }
                            
                            // Get candle lighting time (Friday for fridayCal)
                            String fridayDateStr = String.format(Locale.US, "%04d-%02d-%02d", 
                                fridayCal.get(Calendar.YEAR), fridayCal.get(Calendar.MONTH) + 1, fridayCal.get(Calendar.DAY_OF_MONTH));
                            
                            // Get Havdalah time (Saturday evening)
                            String saturdayDateStr = String.format(Locale.US, "%04d-%02d-%02d", 
                                havdalaCal.get(Calendar.YEAR), havdalaCal.get(Calendar.MONTH) + 1, havdalaCal.get(Calendar.DAY_OF_MONTH));
                            
                        
                            JSONObject fridayTimes = times.optJSONObject(fridayDateStr);
                            JSONObject saturdayTimes = times.optJSONObject(saturdayDateStr);
                            // Runs on the worker thread, so the blocking request in getParshah
                            // completes before any Shabbat text is built; its result is only used
                            // if both days are found.
                            String parshaName = getParshah(fridayCal);
                            
                            // Both the Friday and the Saturday must be in the table; unlike
                            // today's entry, there is no fallback here.
                            if (fridayTimes != null && saturdayTimes != null) {
                                // Shabbat times data
                                JSONObject fridayTimesData = fridayTimes.optJSONObject("times");
                                JSONObject saturdayTimesData = saturdayTimes.optJSONObject("times");
                                
                                if (fridayTimesData != null && saturdayTimesData != null) {
                                    // Shabbat section - calculated directly from sunset times
                                    shabbatContent.append("פרשת השבוע: ").append(parshaName).append("\n\n");
                                    // The Shabbat start is the Friday sunset value and the end is
                                    // the Saturday tzeit42min value, both shown without any added
                                    // offset.
                                    shabbatContent.append("כניסת השבת: ").append(formatTime(fridayTimesData.optString("sunset",""))).append("\n\n");
                                    shabbatContent.append("יציאת השבת: ").append(formatTime(saturdayTimesData.optString("tzeit42min",""))).append("\n");
                                    
                                    // Shabbat prayer times - directly from database
                                    shabbatPrayerContent.append("סוף זמן קריאת שמע: ").append(formatTime(saturdayTimesData.optString("sofZmanShma",""))).append("\n\n");
                                    shabbatPrayerContent.append("סוף זמן תפילה: ").append(formatTime(saturdayTimesData.optString("sofZmanTfilla",""))).append("\n\n");
                                    // The Shabbat mincha line takes the Saturday minchaGedola
                                    // value.
                                    shabbatPrayerContent.append("מנחה: ").append(formatTime(saturdayTimesData.optString("minchaGedola",""))).append("\n");
                                } else {
                                    shabbatContent.append("לא נמצאו זמנים לשבת הקרובה");
                                    shabbatPrayerContent.append("לא נמצאו זמנים לשבת הקרובה");
                                }
                            } else {
                                shabbatContent.append("לא נמצאו זמנים לשבת הקרובה");
                                shabbatPrayerContent.append("לא נמצאו זמנים לשבת הקרובה");
                            }
                            
                            // Update UI on main thread
                            final String finalDaily = dailyContent.toString();
                            final String finalPrayer = prayerContent.toString();
                            final String finalShabbat = shabbatContent.toString();
                            final String finalShabbatPrayer = shabbatPrayerContent.toString();
                            // The content views are only touched inside this main-looper runnable,
                            // never from the worker thread.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                dailyTimesContent.setText(finalDaily);
                                prayerTimesContent.setText(finalPrayer);
                                shabbatTimesContent.setText(finalShabbat);
                                shabbatPrayerTimesContent.setText(finalShabbatPrayer);
                            });
                        } else {
                            // Update UI on main thread
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // Reached when a day entry exists but has no nested "times"
                                // object.
                                dailyTimesContent.setText("לא נמצאו זמנים לתאריך זה");
                                prayerTimesContent.setText("לא נמצאו זמנים לתאריך זה");
                                shabbatTimesContent.setText("לא נמצאו זמנים");
                                shabbatPrayerTimesContent.setText("לא נמצאו זמנים");
                            });
                        }
                    } else {
                        // No times found
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // Reached when today is missing and either the table is empty or its
                            // first value is not a JSON object.
                            dailyTimesContent.setText("לא נמצאו זמנים לתאריך זה");
                            prayerTimesContent.setText("לא נמצאו זמנים לתאריך זה");
                            shabbatTimesContent.setText("לא נמצאו זמנים");
                            shabbatPrayerTimesContent.setText("לא נמצאו זמנים");
                        });
                    }
                } catch (Exception e) {
                    // Any failure lands here, including JSON parse errors and the missing "times"
                    // object; the same message plus the exception text goes to all four views.
                    Log.e(TAG, "Error loading times", e);
                    e.printStackTrace();
                    // Update UI on main thread
                    String errorMsg = "שגיאה בטעינת זמני היום: " + e.getMessage();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        dailyTimesContent.setText(errorMsg);
                        prayerTimesContent.setText(errorMsg);
                        shabbatTimesContent.setText(errorMsg);
                        shabbatPrayerTimesContent.setText(errorMsg);
                    });
                }
            }).start();
    }
    
    /**
     * Returns the portion name for the Shabbat of the given date from the hebcal.com Shabbat API.
     * It returns a fixed Hebrew fallback when the response is not 200, has no "items", has no item
     * in category "parashat", or anything throws. It blocks for up to about five seconds to
     * connect plus five to read, so callers stay off the main thread.
     */
    private String getParshah(Calendar shabbatDate) {
        try {
            int year = shabbatDate.get(Calendar.YEAR);
            int month = shabbatDate.get(Calendar.MONTH) + 1;
            int day = shabbatDate.get(Calendar.DAY_OF_MONTH);
            
            // The query parameters fix the location and request Hebrew output; the date passed is
            // the Friday computed by the caller.
            String urlString = String.format(Locale.US, "https://www.hebcal.com/shabbat?cfg=json&geonameid=294801&s=on&gy=%d&gm=%d&gd=%d&lg=he", 
                year, month, day);
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                JSONObject jsonObj = new JSONObject(response.toString());
                JSONArray items = jsonObj.optJSONArray("items");
                if (items != null) {
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject item = items.getJSONObject(j);
                        // Takes the first item whose category is "parashat" and ignores any
                        // others.
                        if ("parashat".equals(item.optString("category", ""))) {
                            String parsha = item.optString("title", "");
                            if (parsha.startsWith("פרשת ")) {
                                // Strips the five-character Hebrew prefix, including its space, so
                                // only the portion name follows the label the caller already
                                // wrote.
                                parsha = parsha.substring(5);
                            }
                            return parsha;
                        }
                    }
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "Error fetching parsha", e);
        }
        return "לא נמצאה פרשה";
    }

    /**
     * Refreshes the header from the clock read in Asia/Jerusalem: the time as HH:mm and the date
     * as dd/MM/yyyy, for example 05/01/2024. It then asks HebrewDateApi for today's Hebrew date.
     * It runs both from onViewCreated and from the minute tick, so the Hebrew date is requested
     * again every minute.
     */
    private void updateTimeDisplay() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
        
        // Format current time as HH:mm
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        String timeStr = String.format(Locale.US, "%02d:%02d", hour, minute);
        currentTimeText.setText(timeStr);
        
        // Format Gregorian date as dd/MM/yyyy
        int day = now.get(Calendar.DAY_OF_MONTH);
        int month = now.get(Calendar.MONTH) + 1;
        int year = now.get(Calendar.YEAR);
        String gregorianDateStr = String.format(Locale.US, "%02d/%02d/%04d", day, month, year);
        gregorianDateText.setText(gregorianDateStr);
        
        // Get Hebrew date
        HebrewDateApi.getTodayHebrewDate(new HebrewDateApi.HebrewDateCallback() {
            @Override
            public void onSuccess(HebrewDateUtils.HebrewDate hebrewDate, String dateString) {
                // The callback can arrive after the fragment is detached, and no update is posted
                // then. runOnUiThread moves the setText onto the UI thread whichever thread calls
                // back.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Shows the formatted date string, not the parsed HebrewDate.
                        hebrewDateText.setText(dateString);
                    });
                }
            }
            
            @Override
            public void onError(String error) {
                // On failure the header shows a fixed Hebrew error text in place of the previous
                // date.
                Log.e(TAG, "Error getting Hebrew date: " + error);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        hebrewDateText.setText("שגיאה בטעינת תאריך");
                    });
                }
            }
        });
    }
    
    /**
     * The runnable reposts itself after each run, giving one refresh every 60 seconds counted from
     * view creation rather than aligned to minute boundaries.
     */
    private void startTimeUpdates() {
        // Update time every minute
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                updateTimeDisplay();
                timeHandler.postDelayed(this, 60000); // Update every minute
            }
        };
        timeHandler.postDelayed(timeRunnable, 60000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the pending tick ends the minute refresh loop along with the view; the null
        // check covers a view destroyed before startTimeUpdates ran.
        if (timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }
    }
    
    /**
     * Reduces an ISO timestamp to HH:mm by taking the text after 'T' up to its first colon plus
     * the two characters that follow, e.g. "2024-03-10T17:45+02:00" gives "17:45". Null or empty
     * input gives "". Input with no 'T' after position 0, or no colon after position 0 of the time
     * part, comes back unchanged.
     */
    private String formatTime(String timeStr) {
        if (timeStr == null || timeStr.isEmpty()) return "";
        
        try {
            // Assuming format is like "2024-01-15T08:30:00+02:00"
            int tIndex = timeStr.indexOf('T');
            if (tIndex > 0) {
                String timePart = timeStr.substring(tIndex + 1);
                // Keep hours and minutes only
                int colonIndex = timePart.indexOf(':');
                if (colonIndex > 0) {
                    // If fewer than two characters follow the colon, substring throws, the catch
                    // logs it and the original string is returned.
                    return timePart.substring(0, colonIndex) + ":" + 
                           timePart.substring(colonIndex + 1, colonIndex + 3);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error formatting time: " + timeStr, e);
        }
        
        return timeStr; // Return original if we can't format it
    }
}
