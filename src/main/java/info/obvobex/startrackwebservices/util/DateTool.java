/*
 * Formats epoch times and durations for display. Day and time formats use the device's default
 * locale and time zone, while the ISO form is fixed to US digits and UTC. String inputs hold whole
 * seconds and give "" when blank or not a number; long inputs are seconds or milliseconds as each
 * method states. The Context parameters are used only by prettyDay, for its today and yesterday
 * strings.
 */
package info.obvobex.startrackwebservices.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

/**
 * Dates and times as the screens show them, in the device's locale.
 */
public final class DateTool {

    /**
     * No instances; every method is static.
     */
    private DateTool() {
    }

    /**
     * The day of a report time given as whole seconds since the epoch ("1700000000"), without the
     * time; an empty or unreadable value gives "".
     */
    public static String prettyDateTimeNoHour(String epochSeconds, Context context) {
        if (epochSeconds == null || epochSeconds.trim().isEmpty()) {
            return "";
        }
        try {
            // Seconds are multiplied by 1000 to make the milliseconds Date expects; surrounding
            // spaces are trimmed before parsing.
            return DateFormat.getDateInstance(DateFormat.MEDIUM)
                    .format(new Date(Long.parseLong(epochSeconds.trim()) * 1000L));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * Milliseconds since the epoch as an ISO 8601 UTC date-time, such as "2024-03-05T14:30:00Z".
     */
    public static String isoDateTimeFromEpoch(long epochMillis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII.
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        // With UTC, the literal 'Z' in the pattern is correct.
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return iso.format(new Date(epochMillis));
    }

    /**
     * A report time given as whole seconds since the epoch ("1700000000"), as date and time; an
     * empty or unreadable value gives "".
     */
    public static String prettyDateTime(String epochSeconds, Context context) {
        if (epochSeconds == null || epochSeconds.trim().isEmpty()) {
            return "";
        }
        try {
            Date date = new Date(Long.parseLong(epochSeconds.trim()) * 1000L);
            // Medium date and short time, in the default locale and zone.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * The time of day of whole seconds since the epoch, such as "3:45 PM".
     */
    public static String prettyTimeOfDay(long epochSeconds) {
        // Seconds times 1000 give milliseconds.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(epochSeconds * 1000L));
    }

    /**
     * The day, month and year of milliseconds since the epoch.
     */
    public static String prettyDayMonthYear(long epochMillis, Context context) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(epochMillis));
    }

    // ---- trips and stops ----

    /**
     * A point in time as date and time.
     */
    public static String prettyDateTime(Date date, Context context) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    /**
     * The day of [day] as seen from [now]: "today", "yesterday" or a short date such as "Mon 13 Nov".
     */
    public static String prettyDay(Date now, Date day, Context context) {
        java.util.Calendar today = java.util.Calendar.getInstance();
        today.setTime(now);
        java.util.Calendar other = java.util.Calendar.getInstance();
        other.setTime(day);
        // Both calendars use the default zone, so "today" follows the device's local day.
        if (sameDay(today, other)) {
            return context.getString(info.obvobex.startrackwebservices.R.string.trips_today);
        }
        // Moving now back one day also crosses years: for 1 January, yesterday is 31 December of
        // the previous year.
        today.add(java.util.Calendar.DAY_OF_YEAR, -1);
        if (sameDay(today, other)) {
            return context.getString(info.obvobex.startrackwebservices.R.string.trips_yesterday);
        }
        // Any other day uses the locale's short weekday and month names.
        return new java.text.SimpleDateFormat("EEE d MMM", java.util.Locale.getDefault()).format(day);
    }

    private static boolean sameDay(java.util.Calendar a, java.util.Calendar b) {
        // Comparing year and day-of-year together avoids matching the same date in different
        // years.
        return a.get(java.util.Calendar.YEAR) == b.get(java.util.Calendar.YEAR)
                && a.get(java.util.Calendar.DAY_OF_YEAR) == b.get(java.util.Calendar.DAY_OF_YEAR);
    }

    /**
     * Month and year of milliseconds since the epoch, such as "November 2023".
     */
    public static String prettyMonthYear(long epochMillis, Context context) {
        // "LLLL" is the stand-alone month name, the form used when a month is shown without a day.
        return new java.text.SimpleDateFormat("LLLL yyyy", java.util.Locale.getDefault()).format(new Date(epochMillis));
    }

    /**
     * A duration in seconds as hours and minutes, such as "1h 05m" or "25m".
     */
    public static String prettyShortDuration(long seconds, Context context) {
        // Leftover seconds are dropped, so 59 gives "0m".
        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + "m";
        }
        // For example, 3900 s is 65 min, which gives "1h 05m".
        return String.format(java.util.Locale.getDefault(), "%dh %02dm", minutes / 60, minutes % 60);
    }

    /**
     * A duration in seconds with at most [units] units, largest first, such as "2d 3h" for two
     * units; under a minute gives seconds.
     */
    public static String durationWithDays(long seconds, Context context, int units) {
        // For example, 183600 s gives {2, 3, 0}; with units 2 that is "2d 3h".
        long[] amounts = {seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60};
        String[] names = {"d", "h", "m"};
        StringBuilder text = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < amounts.length && shown < units; i++) {
            // Only leading zero units are skipped. Once one unit is shown, zeros count: 86460 s
            // with units 3 gives "1d 0h 1m".
            if (amounts[i] == 0 && shown == 0) {
                continue;
            }
            if (shown > 0) {
                text.append(' ');
            }
            text.append(amounts[i]).append(names[i]);
            shown++;
        }
        // When nothing is shown, such as 45 s, or units is 0 or less, the total is given in
        // seconds, such as "45s".
        return shown == 0 ? seconds + "s" : text.toString();
    }
}
