/*
 * Formats a second count as at most two units, dropping the smaller unit when it is zero.
 */
package info.obvobex.lib.jobs.utils

/**
 * Durations in their largest units, e.g. 3720 seconds gives "1h 2m".
 */
object TimeUtils {
    @JvmStatic
    fun shortDurationStr(seconds: Int): String {
        val days = seconds / 86400
        val hours = seconds % 86400 / 3600
        val minutes = seconds % 3600 / 60
        return when {
            // Days hide minutes and seconds, e.g. 90061 gives "1d 1h" and 86400 gives "1d".
            days > 0 -> if (hours > 0) "${days}d ${hours}h" else "${days}d"
            hours > 0 -> if (minutes > 0) "${hours}h ${minutes}m" else "${hours}h"
            // Seconds show only below one minute; 0 gives "0s".
            minutes > 0 -> "${minutes}m"
            else -> "${seconds}s"
        }
    }
}
