/*
 * Formats a date for list rows; a date on the current calendar day collapses to just its time.
 */
package info.obvobex.lib.jobs.utils

import android.content.Context
import android.text.format.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * Short dates for lists: the time for today, otherwise the day (and the time when asked).
 */
object DateStringFormatUtils {
    @JvmStatic
    fun shortRelativeToToday(context: Context, date: Date, withTime: Boolean): String {
        // The time follows the device's 12 or 24 hour setting.
        val time = DateFormat.getTimeFormat(context).format(date)
        // Compares calendar year and day of year in the default zone, so yesterday at 23:59 shows
        // its day.
        if (isSameDay(date, Date())) return time
        // A two-digit day followed by the short month name.
        val day = DateFormat.format("dd MMM", date).toString()
        return if (withTime) "$day $time" else day
    }

    private fun isSameDay(a: Date, b: Date): Boolean {
        // Two calendars are needed because each holds one date.
        val ca = Calendar.getInstance().apply { time = a }
        val cb = Calendar.getInstance().apply { time = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
                ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }
}
