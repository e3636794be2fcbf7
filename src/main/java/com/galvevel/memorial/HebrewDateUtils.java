package com.galvevel.memorial;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for Hebrew date calculations
 */
public class HebrewDateUtils {
    
    // Hebrew numerals mapping
    private static final Map<String, Integer> HEBREW_NUMBERS = new HashMap<>();
    /**
     * The map is public and mutable. Months are numbered from ניסן = 1, so תשרי is 7. Keys that
     * contain a space are matched by parseHebrewDate from the second and third words.
     */
    public static final Map<String, Integer> HEBREW_MONTHS = new HashMap<>();
    
    static {
        // Initialize Hebrew numbers
        HEBREW_NUMBERS.put("א", 1);
        HEBREW_NUMBERS.put("ב", 2);
        HEBREW_NUMBERS.put("ג", 3);
        HEBREW_NUMBERS.put("ד", 4);
        HEBREW_NUMBERS.put("ה", 5);
        HEBREW_NUMBERS.put("ו", 6);
        HEBREW_NUMBERS.put("ז", 7);
        HEBREW_NUMBERS.put("ח", 8);
        HEBREW_NUMBERS.put("ט", 9);
        HEBREW_NUMBERS.put("י", 10);
        HEBREW_NUMBERS.put("יא", 11);
        HEBREW_NUMBERS.put("יב", 12);
        HEBREW_NUMBERS.put("יג", 13);
        HEBREW_NUMBERS.put("יד", 14);
        HEBREW_NUMBERS.put("טו", 15);
        HEBREW_NUMBERS.put("טז", 16);
        HEBREW_NUMBERS.put("יז", 17);
        HEBREW_NUMBERS.put("יח", 18);
        HEBREW_NUMBERS.put("יט", 19);
        HEBREW_NUMBERS.put("כ", 20);
        HEBREW_NUMBERS.put("כא", 21);
        HEBREW_NUMBERS.put("כב", 22);
        HEBREW_NUMBERS.put("כג", 23);
        HEBREW_NUMBERS.put("כד", 24);
        HEBREW_NUMBERS.put("כה", 25);
        HEBREW_NUMBERS.put("כו", 26);
        HEBREW_NUMBERS.put("כז", 27);
        HEBREW_NUMBERS.put("כח", 28);
        HEBREW_NUMBERS.put("כט", 29);
        HEBREW_NUMBERS.put("ל", 30);
        
        // Initialize Hebrew months
        HEBREW_MONTHS.put("ניסן", 1);
        HEBREW_MONTHS.put("אייר", 2);
        HEBREW_MONTHS.put("סיוון", 3);
        HEBREW_MONTHS.put("תמוז", 4);
        HEBREW_MONTHS.put("אב", 5);
        HEBREW_MONTHS.put("אלול", 6);
        HEBREW_MONTHS.put("תשרי", 7);
        HEBREW_MONTHS.put("חשוון", 8);
        HEBREW_MONTHS.put("כסלו", 9);
        HEBREW_MONTHS.put("טבת", 10);
        HEBREW_MONTHS.put("שבט", 11);
        HEBREW_MONTHS.put("אדר", 12);
        HEBREW_MONTHS.put("אדר א", 12);
        HEBREW_MONTHS.put("אדר ב", 13);
    }
    
    /**
     * Represents a Hebrew date
     */
    public static class HebrewDate {
        /**
         * Neither field is validated. Month follows the HEBREW_MONTHS numbering, 1..13.
         */
        public int day;
        public int month;
        
        public HebrewDate(int day, int month) {
            this.day = day;
            this.month = month;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            HebrewDate that = (HebrewDate) obj;
            return day == that.day && month == that.month;
        }
    }
    
    /**
     * Parse Hebrew date string to HebrewDate object
     */
    public static HebrewDate parseHebrewDate(String hebrewDateStr) {
        if (hebrewDateStr == null || hebrewDateStr.trim().isEmpty()) {
            return null;
        }
        
        try {
            // Remove surrounding spaces
            String cleaned = hebrewDateStr.trim();
            
            // Split by space
            String[] parts = cleaned.split("\\s+");
            // A single token has no month, so the parse fails with null.
            if (parts.length < 2) {
                return null;
            }
            
            // Remove apostrophes, geresh, double quotes and gershayim from the day
            String dayPart = parts[0].replace("'", "").replace("׳", "").replace("\"", "").replace("״", "");
            // A month of two words ("אדר א", "אדר ב") is matched first, then the second token alone.
            String monthPart = parts.length > 2 && HEBREW_MONTHS.containsKey(parts[1] + " " + parts[2])
                    ? parts[1] + " " + parts[2] : parts[1];
            
            // Parse day
            Integer day = HEBREW_NUMBERS.get(dayPart);
            if (day == null) {
                try {
                    // A numeric day has no range check, so "45 ניסן" gives day 45 and "-2 ניסן"
                    // gives day -2.
                    day = Integer.parseInt(dayPart);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            
            // Parse month
            Integer month = HEBREW_MONTHS.get(monthPart);
            if (month == null) {
                return null;
            }
            
            return new HebrewDate(day, month);
            
        } catch (Exception e) {
            // Any exception while parsing is turned into null, like every other failed parse.
            return null;
        }
    }
    
    /**
     * Check if two Hebrew dates are the same
     */
    public static boolean isSameHebrewDate(HebrewDate date1, HebrewDate date2) {
        // Returns false if either date is null, even when both are null.
        if (date1 == null || date2 == null) return false;
        return date1.day == date2.day && date1.month == date2.month;
    }
    
    /**
     * Check if date1 is within Hebrew week (3 days before/after date2, same month)
     */
    public static boolean isInHebrewWeek(HebrewDate date1, HebrewDate date2) {
        if (date1 == null || date2 == null) return false;
        
        // Same date doesn't apply to weekly checks
        if (isSameHebrewDate(date1, date2)) return false;
        
        // Must be in the same month
        if (date1.month != date2.month) return false;
        
        int diff = date1.day - date2.day;
        // Only days in the same month count. Day 29 and day 2 of the next month are never within
        // the week.
        return diff >= -3 && diff <= 3 && diff != 0;
    }
    
    /**
     * Check if date1 is in the same Hebrew month (excluding week and day)
     */
    public static boolean isInHebrewMonth(HebrewDate date1, HebrewDate date2) {
        if (date1 == null || date2 == null) return false;
        
        // Not the same date
        if (isSameHebrewDate(date1, date2)) return false;
        
        // Not in the week
        if (isInHebrewWeek(date1, date2)) return false;
        
        // Check if in the same month
        return date1.month == date2.month;
    }
    
    /**
     * Check if date1 is in the coming week (0-7 days in future, same or next month)
     */
    public static boolean isInComingWeek(HebrewDate date1, HebrewDate date2) {
        if (date1 == null || date2 == null) return false;
        
        // Same month
        if (date1.month == date2.month) {
            int diff = date1.day - date2.day;
            // This includes the same day itself (a difference of 0), unlike isInHebrewWeek.
            return diff >= 0 && diff <= 7;
        }
        
        // Next month, counting 30 days per month; Nisan also follows Adar (12) of a common year
        int nextMonth = date2.month == 13 ? 1 : date2.month + 1;
        if (date1.month == nextMonth || (date2.month == 12 && date1.month == 1)) {
            // Every month is counted as 30 days, so after a 29-day month the total is one more
            // than the real gap. For example, day 28 followed by day 3 of the next month gives (30
            // - 28) + 3 = 5.
            int totalDays = (30 - date2.day) + date1.day;
            return totalDays >= 0 && totalDays <= 7;
        }
        
        return false;
    }
    
    /**
     * Helper method to calculate days difference between two Hebrew dates
     * Returns positive if date1 is after date2, negative if before
     */
    private static int calculateDaysDifference(HebrewDate date1, HebrewDate date2) {
        // Same month
        if (date1.month == date2.month) {
            return date1.day - date2.day;
        }
        
        // Adjacent months; Nisan also follows Adar (12) of a common year
        int nextMonth = date2.month == 13 ? 1 : date2.month + 1;
        if (date1.month == nextMonth || (date2.month == 12 && date1.month == 1)) {
            return (30 - date2.day) + date1.day;
        }
        
        int prevMonth = date2.month == 1 ? 13 : date2.month - 1;
        if (date1.month == prevMonth) {
            // The result is negative when date1 is in the previous month. For example, date1 = day
            // 25 of month 1 and date2 = day 3 of month 2 gives -((30 - 25) + 3) = -8.
            return -((30 - date1.day) + date2.day);
        }
        
        // Dates more than one month apart are out of range
        return Integer.MAX_VALUE;
    }
    
    /**
     * Check if date1 is in the next 4 weeks but not in coming week
     * Covers days 8-28 in future using forward-looking calculation
     */
    public static boolean isInNext4Weeks(HebrewDate date1, HebrewDate date2) {
        if (date1 == null || date2 == null) return false;
        
        // Not if in coming week
        if (isInComingWeek(date1, date2)) return false;
        
        // Calculate days difference (positive means forward)
        int daysDifference = calculateDaysDifference(date1, date2);
        
        // Covers days 8-28 in future
        return daysDifference >= 8 && daysDifference <= 28;
    }
    
    /**
     * Get Omer day (1-49) from Hebrew date
     * Returns null if not in Omer period
     * Omer period: 16 ניסן (day 1) to 5 סיוון (day 49)
     */
    public static Integer getOmerDay(HebrewDate hebrewDate) {
        if (hebrewDate == null) return null;
        
        // Omer starts on 16 ניסן (month 1, day 16) and ends on 5 סיוון (month 3, day 5)
        if (hebrewDate.month == 1) { // ניסן
            if (hebrewDate.day >= 16 && hebrewDate.day <= 30) {
                // The offsets assume a 30-day ניסן, so day 16 gives 1, ניסן 30 gives 15, and אייר
                // 1 continues at 16.
                return hebrewDate.day - 15;
            }
        } else if (hebrewDate.month == 2) { // אייר
            if (hebrewDate.day >= 1 && hebrewDate.day <= 29) {
                return hebrewDate.day + 15;
            }
        } else if (hebrewDate.month == 3) { // סיוון
            if (hebrewDate.day >= 1 && hebrewDate.day <= 5) {
                // Day 1 of סיוון gives 45, which follows the 44 from אייר 29. Day 5 gives 49.
                return hebrewDate.day + 44;
            }
        }
        
        return null;
    }
    
    /**
     * Build Omer string in Hebrew (e.g., "היום שמונה ימים שהם שבוע אחד ויום אחד")
     */
    public static String buildOmerString(int omerDay) {
        // Out-of-range days give an empty string, not null.
        if (omerDay < 1 || omerDay > 49) return "";
        
        String[] masculineUnits = {"", "אחד", "שניים", "שלושה", "ארבעה", "חמישה", "שישה", "שבעה", "שמונה", "תשעה"};
        String[] feminineUnits = {"", "אחת", "שתי", "שלוש", "ארבע", "חמש", "שש", "שבע", "שמונה", "תשע"};
        
        // Build the day part
        String dayPart;
        if (omerDay == 1) {
            dayPart = "יום אחד";
        } else if (omerDay == 2) {
            dayPart = "שני ימים";
        } else if (omerDay >= 3 && omerDay <= 9) {
            dayPart = masculineUnits[omerDay] + " ימים";
        } else if (omerDay == 10) {
            dayPart = "עשרה ימים";
        } else if (omerDay >= 11 && omerDay <= 19) {
            String teen;
            if (omerDay == 11) teen = "אחד עשר";
            else if (omerDay == 12) teen = "שנים עשר";
            else if (omerDay == 13) teen = "שלושה עשר";
            else if (omerDay == 14) teen = "ארבעה עשר";
            else if (omerDay == 15) teen = "חמישה עשר";
            else if (omerDay == 16) teen = "שישה עשר";
            else if (omerDay == 17) teen = "שבעה עשר";
            else if (omerDay == 18) teen = "שמונה עשר";
            else teen = "תשעה עשר";
            dayPart = teen + " יום";
        } else {
            int tens = omerDay / 10;
            int ones = omerDay % 10;
            String tensPart;
            
            if (tens == 2) tensPart = "עשרים";
            else if (tens == 3) tensPart = "שלושים";
            else if (tens == 4) tensPart = "ארבעים";
            else tensPart = "";
            
            if (ones == 0) {
                dayPart = tensPart + " יום";
            } else {
                // The units word comes before the tens, joined by ו. For example, 23 gives "שלושה
                // ועשרים יום".
                dayPart = masculineUnits[ones] + " ו" + tensPart + " יום";
            }
        }
        // If less than 7 days, no week
        if (omerDay < 7) {
            return "היום " + dayPart;
        }
        
        // Build the week part
        int weeks = omerDay / 7;
        int remainingDays = omerDay % 7;
        String weeksPart;
        
        if (weeks == 1) {
            weeksPart = "שבוע אחד";
        } else if (weeks == 2) {
            weeksPart = "שני שבועות";
        } else {
            weeksPart = masculineUnits[weeks] + " שבועות";
        }
        
        // Build remaining days part
        if (remainingDays == 0) {
            return "היום " + dayPart + " שהם " + weeksPart;
        } else {
            String remainingPart;
            if (remainingDays == 1) remainingPart = "ויום אחד";
            else if (remainingDays == 2) remainingPart = "ושני ימים";
            else remainingPart = "ו" + masculineUnits[remainingDays] + " ימים";
            
            return "היום " + dayPart + " שהם " + weeksPart + " " + remainingPart;
        }
    }
    
    /**
     * Convert year number to Hebrew letters (e.g., 5786 -> תשפ״ו)
     * Only converts the last three digits
     */
    public static String yearToHebrewLetters(int year) {
        // Hebrew letter values
        String[] ones = {"", "א", "ב", "ג", "ד", "ה", "ו", "ז", "ח", "ט"};
        String[] tens = {"", "י", "כ", "ל", "מ", "נ", "ס", "ע", "פ", "צ"};
        String[] hundreds = {"", "ק", "ר", "ש", "ת", "תק", "תר", "תש", "תת", "תתק"};
        
        // For years like 5786, we use the last 3 digits: 786 -> תשפ״ו
        int lastThreeDigits = year % 1000;
        
        int h = lastThreeDigits / 100;
        int t = (lastThreeDigits % 100) / 10;
        int o = lastThreeDigits % 10;
        
        // Add gershayim (״) after a single letter or before the last letter; 15 and 16 are
        // written 9 + 6 and 9 + 7
        String hebrew = t == 1 && (o == 5 || o == 6) ? hundreds[h] + "ט" + ones[o + 1]
                : hundreds[h] + tens[t] + ones[o];
        if (hebrew.isEmpty()) {
            // This happens only when the last three digits are 000. The full year is then returned
            // as digits.
            return String.valueOf(year);
        } else if (hebrew.length() == 1) {
            return hebrew + "״";
        } else {
            // Insert gershayim before the last character
            return hebrew.substring(0, hebrew.length() - 1) + "״" + hebrew.charAt(hebrew.length() - 1);
        }
    }
    
    /**
     * Format holiday name to replace year numbers with Hebrew letters
     * e.g., "ערב פסח 5786" -> "ערב פסח תשפ״ו"
     */
    public static String formatHolidayDisplayName(String holidayName) {
        if (holidayName == null || holidayName.isEmpty()) {
            return holidayName;
        }
        
        // Pattern to match Hebrew years (5600-5799)
        Pattern yearPattern = Pattern.compile("(5[67]\\d{2})");
        Matcher matcher = yearPattern.matcher(holidayName);
        
        // Replace all years with Hebrew letter notation
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String yearStr = matcher.group(1);
            int year = Integer.parseInt(yearStr);
            String hebrewYear = yearToHebrewLetters(year);
            // The replacement holds only Hebrew letters and ״, with no $ or backslash, so
            // appendReplacement inserts it literally.
            matcher.appendReplacement(result, hebrewYear);
        }
        matcher.appendTail(result);
        
        return result.toString();
    }
    
    /**
     * Get number of days in a Hebrew month
     * Months 2 (אייר), 4 (תמוז), 6 (אלול), 10 (טבת) and 13 (אדר ב) have 29 days,
     * all other months have 30 days
     */
    private static int getDaysInHebrewMonth(int month) {
        if (month == 2 || month == 4 || month == 6 || month == 10 || month == 13) {
            return 29;
        }
        // All other months have 30 days
        return 30;
    }
}
