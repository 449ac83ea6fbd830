package info.obvobex.startrackwebservices.http.jobs

import java.util.Calendar

/** A copy set to 00:00:00.000 of the same day. */
internal fun Calendar.atMidnight(): Calendar = (clone() as Calendar).apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/** A copy moved the given number of days ahead. */
internal fun Calendar.addDays(days: Int): Calendar = (clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, days) }

/** A copy moved the given number of days back. */
internal fun Calendar.removeDays(days: Int): Calendar = addDays(-days)
