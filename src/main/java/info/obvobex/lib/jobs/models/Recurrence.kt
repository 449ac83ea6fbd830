/*
 * Mutable, parcelable recurrence rule holding a frequency code, an interval, an optional end date
 * and an optional list of longs named exceptions. Frequency values are the companion constants,
 * and isPredefined singles out the plain weekday, weekly and monthly cases.
 */
package info.obvobex.lib.jobs.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.joda.time.LocalDateTime

@Parcelize
data class Recurrence(
    var frequency: Int?,
    var interval: Int?,
    var endDate: LocalDateTime?,
    var exceptions: List<Long>?
) : Parcelable {

    /**
     * True for weekday, weekly or monthly recurrences with interval 1,
     * no end date and no exceptions.
     */
    fun isPredefined(): Boolean {
        // A null frequency is never in the list, so the result is false; an empty exceptions list
        // is not null, so it also fails.
        return frequency in listOf(
            Recurrence.FREQUENCY_WEEKDAY,
            Recurrence.FREQUENCY_WEEKLY,
            Recurrence.FREQUENCY_MONTHLY
        ) && interval == 1 && endDate == null && exceptions == null
    }

    override fun toString(): String {
        // Exceptions are left out here, so two unequal recurrences can print the same text.
        return "Recurrence=[frequency=$frequency, interval=$interval, endDate=$endDate]"
    }

    /**
     * Compares all four fields, with exceptions compared by list content and null counted as its
     * own value.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Recurrence) return false
        if (frequency != other.frequency) return false
        if (interval != other.interval) return false
        if (endDate != other.endDate) return false
        return exceptions == other.exceptions
    }

    override fun hashCode(): Int {
        // A null field adds 0, and each step multiplies by 31 before adding the next field,
        // keeping this consistent with equals.
        var result = frequency?.hashCode() ?: 0
        result = 31 * result + (interval?.hashCode() ?: 0)
        result = 31 * result + (endDate?.hashCode() ?: 0)
        result = 31 * result + (exceptions?.hashCode() ?: 0)
        return result
    }

    companion object {
        const val FREQUENCY_HOURLY = 1
        const val FREQUENCY_DAILY = 2
        const val FREQUENCY_WEEKLY = 3
        const val FREQUENCY_MONTHLY = 4
        const val FREQUENCY_WEEKDAY = 5
    }
}
