/*
 * Models the rows of a job list as a sealed hierarchy of a sort button, date headers and jobs,
 * each tagged with a Type and an optional groupId date. A job takes its start day as groupId, or
 * MAX_DAY when it has none.
 */
package info.obvobex.lib.jobs.adapters

import info.obvobex.lib.jobs.MAX_DAY
import info.obvobex.lib.jobs.models.Job

import java.util.Date

import org.joda.time.LocalDate

sealed class Item(val type: Type, var groupId: LocalDate? = null) {
    enum class Type {
        SORT_BUTTON,
        HEADER,
        JOB
    }

    class SortButtonItem : Item(Type.SORT_BUTTON)
    class DateHeaderItem(groupId: LocalDate) : Item(Type.HEADER, groupId)
    class JobItem(val job: Job, val poiItem: PoiItem?) : Item(Type.JOB, job.startDay ?: MAX_DAY) {
        /**
         * Only jobs missing a date or a time and inside the current-week window may move; every
         * other item type uses the base false.
         */
        override fun isMovableWithinGroup(): Boolean {
            return (!hasDate() || !hasTime()) && isThisWeek()
        }

        fun hasDate(): Boolean {
            return job.startDay != null
        }

        fun hasTime(): Boolean {
            return job.startDateTime != null
        }

        /**
         * An undated job counts as today, so it is neither overdue nor in later weeks, which makes
         * isThisWeek true.
         */
        fun isOverdue(): Boolean {
            val today = Date().toLocalDate()
            return (job.startDay ?: LocalDate.now()) < today
        }

        fun isThisWeek(): Boolean = !isOverdue() && !isNextWeeks()

        /**
         * With the default of 6, a job starting 7 days from today is past the window and one
         * starting 6 days away is not.
         */
        fun isNextWeeks(days: Int = 6): Boolean {
            return (job.startDay ?: LocalDate.now()) > LocalDate.now().plusDays(days)
        }

        fun hasPoi(): Boolean {
            return poiItem != null
        }

        override fun toString(): String {
            return "JobItem(groupId=$groupId, jobId=${job.id}, hasDate=${hasDate()}, isOverdue=${isOverdue()}, hasPoi=${hasPoi()})"
        }
    }

    open fun isMovableWithinGroup(): Boolean = false
}
