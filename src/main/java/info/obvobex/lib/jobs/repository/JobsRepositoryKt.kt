/*
 * Helpers for job lists. findConflictingJobs returns the first started job that shares an assignee
 * and whose UTC span overlaps the given interval, and withoutNulls drops null-valued map entries.
 */
@file:JvmName("JobsRepositoryKt")

package info.obvobex.lib.jobs.repository

import android.util.Log
import info.obvobex.lib.jobs.models.Job
import org.joda.time.DateTimeZone
import org.joda.time.Interval

internal fun List<Job>.findConflictingJobs(localJobId: Long, interval: Interval, assignedUserId: Long?, assignedUserIds: List<Long>?): Job? {
    return filter { job ->
                job.startDateTime != null
            }
            .filter { job ->
                val jobUsers = ((job.assignedUserIds ?: emptyList()) + listOfNotNull(job.assignedUserId)).ifEmpty { listOf<Long?>(null) }
                // Both sides fall back to a single null, so an unassigned job matches every other
                // unassigned job but never an assigned one.
                val editingJobUsers = ((assignedUserIds ?: emptyList()) + listOfNotNull(assignedUserId)).ifEmpty { listOf<Long?>(null) }
                jobUsers.any {
                    editingJobUsers.contains(it)
                }
            }
            .firstOrNull { job ->
                val startDateTime = job.startDateTime!!
                val dueDateTime = job.endDateTime
                // Jobs with no end time never conflict, and neither does the job being edited
                // (same local id).
                if (dueDateTime != null && job.localId != localJobId) {
                    try {
                        // Joda intervals are half-open: for an edit from 10:00 to 11:00, a job
                        // from 11:00 to 12:00 does not overlap.
                        interval.overlaps(Interval(
                                startDateTime.toDateTime(DateTimeZone.UTC),
                                dueDateTime.toDateTime(DateTimeZone.UTC)))
                    } catch (e: Exception) {
                        // Interval throws when the end precedes the start, so such a job is logged
                        // and treated as no conflict.
                        Log.w("JOBS", "findConflictingJobs", e)
                        false
                    }
                } else {
                    false
                }
            }
}

internal fun Map<String, Any?>.withoutNulls(): Map<String, Any> =
    entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
