package fr.quanevel.HeadDrop.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class for formatting dates with configurable patterns and timezones.
 */
public class DateFormatter {

    private static final String DEFAULT_FORMAT = "dd/MM/yyyy HH:mm:ss";
    private static final String DEFAULT_TIMEZONE = "UTC";

    /**
     * Formats a timestamp using the specified format and timezone.
     * 
     * @param timestamp The timestamp in milliseconds
     * @param formatPattern The date format pattern (null or empty uses default)
     * @param timezoneId The timezone ID (null, empty, or "server" uses server default)
     * @return The formatted date string, or "N/A" if timestamp is 0
     */
    public static String formatDateTime(long timestamp, String formatPattern, String timezoneId) {
        // A timestamp of 0 is taken to mean "never set", so the epoch itself is never formatted
        // and shows as "N/A".
        if (timestamp == 0) {
            return "N/A";
        }

        try {
            String pattern = (formatPattern == null || formatPattern.isEmpty()) 
                ? DEFAULT_FORMAT : formatPattern;

            // A new formatter is built on every call, because SimpleDateFormat keeps mutable state
            // and cannot be shared across threads in a static method. An invalid pattern throws
            // IllegalArgumentException here, which the outer catch handles.
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            
            // Set timezone
            if (timezoneId == null || timezoneId.isEmpty() || timezoneId.equalsIgnoreCase("server")) {
                dateFormat.setTimeZone(TimeZone.getDefault());
            } else {
                try {
                    dateFormat.setTimeZone(TimeZone.getTimeZone(timezoneId));
                } catch (Exception e) {
                    // Fallback to UTC if timezone is invalid
                    dateFormat.setTimeZone(TimeZone.getTimeZone(DEFAULT_TIMEZONE));
                }
            }

            return dateFormat.format(new Date(timestamp));
        } catch (IllegalArgumentException e) {
            // If pattern is invalid, use default
            SimpleDateFormat defaultFormat = new SimpleDateFormat(DEFAULT_FORMAT);
            // This fallback always uses UTC, even when the caller asked for "server" or another
            // zone.
            defaultFormat.setTimeZone(TimeZone.getTimeZone(DEFAULT_TIMEZONE));
            return defaultFormat.format(new Date(timestamp));
        }
    }

    /**
     * Formats the current time using the specified format and timezone.
     * 
     * @param formatPattern The date format pattern
     * @param timezoneId The timezone ID
     * @return The formatted current date and time
     */
    public static String formatCurrentDateTime(String formatPattern, String timezoneId) {
        return formatDateTime(System.currentTimeMillis(), formatPattern, timezoneId);
    }

    /**
     * Formats an elapsed duration in a human-readable format.
     * 
     * @param millis The elapsed duration in milliseconds
     * @return Human-readable elapsed time (e.g., "5 minutes ago", "2 hours ago")
     */
    public static String formatElapsedTime(long millis) {
        // Under one second, and negative durations such as a time in the future, give "Just now".
        if (millis < 1000) {
            return "Just now";
        }

        // Each unit is truncated by integer division, and only the largest non-zero unit is shown.
        // For example, 90_000 ms is 90 s, then 1 minute, so it reads "1 minute ago".
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) {
            return days + " day" + (days > 1 ? "s" : "") + " ago";
        } else if (hours > 0) {
            return hours + " hour" + (hours > 1 ? "s" : "") + " ago";
        } else if (minutes > 0) {
            return minutes + " minute" + (minutes > 1 ? "s" : "") + " ago";
        } else {
            return seconds + " second" + (seconds > 1 ? "s" : "") + " ago";
        }
    }
}
