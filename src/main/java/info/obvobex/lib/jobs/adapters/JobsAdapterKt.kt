/*
 * Helpers for the jobs adapter: date conversion and formatting, a lateness measure, and three
 * sorters that turn job items into the ordered rows JobsAdapter.setData shows. Each sorter splits
 * jobs with Kotlin's partition, which keeps the input order within each half, so an earlier
 * sortedBy survives the later splits. sortedByDatetime also inserts date header rows, while the
 * distance and status sorters return job rows only. All three read the status map and place jobs
 * for which isActive is true before the others.
 */
@file:JvmName("JobsAdapterKt")

package info.obvobex.lib.jobs.adapters

import android.location.Location
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.MAX_DAY
import info.obvobex.lib.jobs.models.Job
import org.joda.time.LocalDate
import org.joda.time.Seconds
import java.util.Date
import java.util.Locale

/**
 * Treats the receiver as Unix seconds. Multiplying by 1000 gives the milliseconds Date expects,
 * and the day is then taken in the default time zone.
 */
private fun Long.toLocalDate(): LocalDate = LocalDate.fromDateFields(Date(this * 1000))

/**
 * Returns the start of that local day, in milliseconds.
 */
private fun Long.toDayTimestamp(): Long = this.toLocalDate().toDate().time

internal fun Date.toLocalDate(): LocalDate = LocalDate.fromDateFields(this)

fun LocalDate.isCurrentYear() = this.year == LocalDate.now().year


fun Job.toAdapterItem(poi: PoiItem? = null): Item.JobItem {
    return Item.JobItem(this, poi)
}

/**
 * Gives the weekday name, a two-digit day and the short month in the default locale. The year is
 * appended only when it differs from the current year.
 */
fun LocalDate.formatDayOfWeek(): String {
    return if (this.isCurrentYear())
        this.toString("EEEE dd MMM", Locale.getDefault())
    else this.toString("EEEE dd MMM yyyy", Locale.getDefault())
}

/**
 * Returns the seconds from endDateTime to closedDateTime, or 0 when either is missing. For
 * example, an end at 10:00 and a close at 10:05 give 300, and a close before the end gives a
 * negative value.
 */
internal fun Job.lateSeconds(): Int {
    return if (endDateTime != null && closedDateTime != null)
        Seconds.secondsBetween(
            endDateTime,
            closedDateTime
        ).seconds
    else 0
}

/**
 * For each day, emits an optional header, then the active jobs in sorted order, then the inactive
 * jobs in input order. Undated jobs come last, under a MAX_DAY header.
 */
internal fun sortedByDatetime(
    jobItems: List<Item.JobItem>,
    orientation: JobsAdapter.Orientation,
    statuses: Map<Long, JobStatus>
): List<Item> {
    val newList: MutableList<Item> = mutableListOf()

    val jobVariableAndFixed = jobItems
        .partition {
            it.hasDate()
        }

    val jobWithDate: List<Item.JobItem> = jobVariableAndFixed.first
    val jobWithoutDate: List<Item.JobItem> = jobVariableAndFixed.second

    val jobsGroupedByDate: Map<LocalDate, List<Item.JobItem>> = jobWithDate
        .groupBy {
            // Dated jobs with no startDay are grouped under MAX_DAY, the same key the header for
            // undated jobs uses.
            it.job.startDay ?: MAX_DAY
        }

    // With only one distinct day, no headers are added inside the loop. For example, three jobs
    // all on one day give no header, although undated jobs still get theirs.
    val datesWithMoreJobs: Boolean = jobsGroupedByDate.keys.size > 1

    val sortedJobsGroupedByDate: List<Pair<LocalDate, List<Item.JobItem>>> =
        when (orientation) {
            JobsAdapter.Orientation.ASC -> {
                jobsGroupedByDate.toList().sortedBy { it.first }
            }

            JobsAdapter.Orientation.DESC -> {
                jobsGroupedByDate.toList().sortedByDescending { it.first }
            }
        }

    sortedJobsGroupedByDate.forEach { (jobDate, jobs) ->

        val jobVariableAndFixedOnDate = jobs
            .partition { it.job.isActive(statuses) }

        val variableJobsOnDate: List<Item.JobItem> = jobVariableAndFixedOnDate.first
        val fixedJobsOnDate: List<Item.JobItem> = jobVariableAndFixedOnDate.second

        if (datesWithMoreJobs) {
            newList.add(Item.DateHeaderItem(jobDate))
        }

        val sortedVariableJobsOnDate: List<Item.JobItem> =
            when (orientation) {
                JobsAdapter.Orientation.ASC -> {
                    val jobWithTimeAndFixed = variableJobsOnDate
                        .partition { it.hasTime() }

                    val jobWithTime = jobWithTimeAndFixed.first
                    val jobWithoutTime = jobWithTimeAndFixed.second

                    // In ASC, timed active jobs are ordered by startDateTime and untimed ones
                    // follow in input order.
                    jobWithTime
                        .sortedBy { it.job.startDateTime } +
                            jobWithoutTime
                }

                // DESC orders active jobs by lastStatusChangeDate, most recent first, not by start
                // time.
                JobsAdapter.Orientation.DESC -> {
                    variableJobsOnDate
                        .sortedByDescending { it.job.lastStatusChangeDate }
                }
            }

        newList.addAll(sortedVariableJobsOnDate)
        newList.addAll(fixedJobsOnDate)
    }

    if (jobWithoutDate.isNotEmpty()) {
        newList.add(Item.DateHeaderItem(MAX_DAY))
        newList.addAll(jobWithoutDate)
    }

    return newList
}

internal fun sortedByDistance(
    jobItems: List<Item.JobItem>,
    statuses: Map<Long, JobStatus>,
    currentLocation: Location
): List<Item> {
    val newList: MutableList<Item> = mutableListOf()

    val jobVariableAndFixed = jobItems
        .partition { it.hasPoi() }

    val jobsWithPoi = jobVariableAndFixed.first
    val jobsWithoutPoi = jobVariableAndFixed.second

    val sortedJobsByPoi = jobsWithPoi
        .sortedBy {
            // Builds a temporary Location from the POI coordinates so that distanceTo can measure
            // it against the current position.
            val poiLocation = Location("").apply {
                latitude = it.poiItem!!.poi.latitude
                longitude = it.poiItem!!.poi.longitude
            }
            // distanceTo returns meters as a float, so the nearest POI comes first.
            currentLocation.distanceTo(poiLocation)
        }

    val activeVariableJobsOnDate: List<Item.JobItem>
    val activeFixedJobsOnDate: List<Item.JobItem>
    val notActiveVariableJobsOnDate: List<Item.JobItem>
    val notActiveFixedJobsOnDate: List<Item.JobItem>

    run {
        val jobVariableAndFixedOnDate = sortedJobsByPoi
            .partition { it.job.isActive(statuses) }

        activeVariableJobsOnDate = jobVariableAndFixedOnDate.first
        notActiveVariableJobsOnDate = jobVariableAndFixedOnDate.second
    }

    run {
        val jobVariableAndFixedOnDate = jobsWithoutPoi
            .partition { it.job.isActive(statuses) }

        activeFixedJobsOnDate = jobVariableAndFixedOnDate.first
        notActiveFixedJobsOnDate = jobVariableAndFixedOnDate.second
    }

    // The final order is: active jobs with a POI by distance, active jobs without a POI, inactive
    // jobs with a POI, then inactive jobs without one.
    newList.addAll(activeVariableJobsOnDate)
    newList.addAll(activeFixedJobsOnDate)
    newList.addAll(notActiveVariableJobsOnDate)
    newList.addAll(notActiveFixedJobsOnDate)

    return newList
}

internal fun sortedByStatus(
    jobItems: List<Item.JobItem>,
    statuses: Map<Long, JobStatus>
): List<Item> {
    val newList: MutableList<Item> = mutableListOf()

    // A job whose status id is missing from the map gets the key statuses.size. With three
    // statuses indexed 0 to 2, such a job sorts with key 3, after all known ones.
    val sortedVariableJobs = jobItems.sortedBy { statuses[it.job.status]?.index ?: statuses.size }
    val variableJobs: List<Item.JobItem>
    val fixedJobs: List<Item.JobItem>

    run {
        val jobVariableAndFixedOnDate = sortedVariableJobs
            .partition { it.job.isActive(statuses) }

        variableJobs = jobVariableAndFixedOnDate.first
        fixedJobs = jobVariableAndFixedOnDate.second
    }

    // Active jobs come first and inactive ones after, each keeping the status order from the sort
    // above.
    newList.addAll(variableJobs)
    newList.addAll(fixedJobs)

    return newList
}
