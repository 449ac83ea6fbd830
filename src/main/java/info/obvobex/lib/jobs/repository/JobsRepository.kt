/*
 * Declares the device-side job store and builds job creation and editing on top of it. createJob
 * and editJob both turn form values into a Job, run findConflict, and save only when it returns
 * null: through insert for a new job, through update for an edited one. findConflict first counts
 * pending jobs with the same objective, using whichever of day and start time are set. When the
 * job has a start and an end not before it, findConflict then looks for an assignee's overlapping
 * open job. Each call ends in an EditJobResult holding either a success kind with the job and its
 * POI, or an error kind.
 */
package info.obvobex.lib.jobs.repository

import android.location.Location
import androidx.lifecycle.LiveData
import info.obvobex.apirepository.model.JobCustomFieldSchema
import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.lib.jobs.FormResult
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.models.Item
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.lib.jobs.models.Recurrence
import info.obvobex.lib.jobs.models.SortingOption
import info.obvobex.lib.jobs.models.toEpoch
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import kotlinx.coroutines.flow.Flow
import org.joda.time.DateTimeZone
import org.joda.time.Interval
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime

/**
 * The jobs kept on the device. Creating and editing check for a job of the same name at the same
 * time and for an assignee's overlapping job before saving.
 */
interface JobsRepository {

    suspend fun countCompletedInsidePeriodWithoutErrors(start: String?, end: String?, completedJobStatusesIds: List<Int>): Int

    fun countJobsWithoutDateAndWithoutRetryErrors(): LiveData<Int>

    suspend fun countNotCancelledInsidePeriodWithoutErrors(start: String?, end: String?): Int

    /**
     * Used by findConflict when the job has both a day and a start time; startTime is the start
     * converted with toEpoch and startDay is the zero-padded year-month-day text.
     */
    suspend fun countSame(objective: String?, workflowRole: Int, startDay: String?, startTime: Long, jobLocalId: Long): Int

    /**
     * Used by findConflict when the job has no start day at all.
     */
    suspend fun countSameWithoutDate(objective: String?, workflowRole: Int, jobLocalId: Long): Int

    /**
     * Used by findConflict when the job has a day but no start time.
     */
    suspend fun countSameWithoutTime(objective: String?, workflowRole: Int, startDay: String?, jobLocalId: Long): Int

    suspend fun fetchFromNetworkAndUpdate()

    /**
     * findConflict runs its assignee overlap search over this whole list on every create or edit
     * that has both start and end.
     */
    suspend fun getAllOpenAndWithStartDateAndTime(): List<Job>

    fun getJobByLocalId(localJobId: Long): Job?

    fun getJobByServerId(serverJobId: Long): Job?

    suspend fun getJobCustomFieldSchema(): JobCustomFieldSchema

    fun getJobsFromSearchQuery(): Flow<List<Job>>

    fun searchJobs(query: String)

    suspend fun getJobsOrder(): Map<Long, Int>

    fun getJobsWithoutDateAndWithoutRetryErrors(): Flow<List<Job>>

    fun getJobsWithoutRetryErrors(start: String, end: String): Flow<List<Job>>

    suspend fun getPendingFormsOfJob(jobId: Long): List<PendingFormOfJob>

    fun getPendingFormsOfJobAsFlow(jobId: Long): Flow<List<PendingFormOfJob>>

    /**
     * Its result is written back as the new job's localId in createJob.
     */
    suspend fun insert(job: Job): Long

    suspend fun lastChangedDate(): Long

    fun lastSortingOptionForKey(key: Int): SortingOption

    fun setLastSortingOptionForKey(key: Int, sortingOption: SortingOption)

    suspend fun storeJob(job: Job, jobStatus: JobStatus, formResponseValues: MutableList<FormResult>, location: Location?): UpdateJobStatusResult

    suspend fun storeJobsOrder(jobsIndex: Map<Long, Int>)

    /**
     * editJob calls this with a null status and pendingUpdate set to true.
     */
    suspend fun update(job: Job, jobStatus: JobStatus?, pendingUpdate: Boolean): Int

    suspend fun updateJobs(jobs: List<Job>, fullNotUpdate: Boolean)

    /**
     * Start and end take their date from localStartDay, so a time given without a day is dropped.
     * Creation and status-change times are both now, and entries with null values are removed from
     * the custom fields.
     */
    suspend fun createJob(
        assignedUserId: Long?,
        assignedUserIds: List<Long>?,
        jobObjective: String,
        jobDescription: String,
        address: String,
        contactName: String,
        contactEmail: String,
        phoneNumber: String,
        localStartDay: LocalDate?,
        localStartTime: LocalTime?,
        localEndTime: LocalTime?,
        poi: Poi?,
        selectedForms: List<FormSummaryDAO>,
        recurrence: Recurrence?,
        jobStatusId: Long,
        jobTypeId: Long?,
        formValues: Map<String, Any?>,
        items: List<Item>,
    ): EditJobResult {
        val job = Job(
            creationDateTime = LocalDateTime.now(),
            objective = jobObjective,
            description = jobDescription,
            status = jobStatusId,
            assignedUserId = assignedUserId,
            assignedUserIds = assignedUserIds,
            startDay = localStartDay,
            startDateTime = localStartTime?.let { localStartDay?.toLocalDateTime(it) },
            endDateTime = localEndTime?.let { localStartDay?.toLocalDateTime(it) },
            poiId = poi?.serverId,
            localPoiId = poi?.localId,
            address = address,
            contactName = contactName,
            contactEmail = contactEmail,
            contactPhone = phoneNumber,
            formIds = selectedForms.map { it.serverID },
            lastStatusChangeDate = LocalDateTime.now(),
            recurrence = recurrence,
            jobTypeId = jobTypeId,
            customFields = formValues.withoutNulls(),
            items = items,
        )
        // On a conflict the error is returned and insert is never reached.
        findConflict(job)?.let { return it }
        // The id from insert is written back so the returned job refers to the stored row.
        job.localId = insert(job)
        return EditJobResult(EditJobResult.Result.SUCCESS_CREATE, job, poi)
    }

    /**
     * Unlike createJob, a null items list keeps the job's current items. Custom fields are taken
     * as given, and creationDateTime and localId come from the copied job.
     */
    suspend fun editJob(
        assignedUserId: Long?,
        assignedUserIds: List<Long>?,
        job: Job,
        objective: String,
        description: String,
        address: String,
        contactName: String,
        contactEmail: String,
        contactPhone: String,
        localStartDay: LocalDate?,
        localStartTime: LocalTime?,
        localEndTime: LocalTime?,
        poi: Poi?,
        poiGroup: PoiGroup?,
        forms: List<FormSummaryDAO>,
        recurrence: Recurrence?,
        statusId: Long,
        jobTypeId: Long?,
        customFields: Map<String, Any>?,
        items: List<Item>?,
    ): EditJobResult {
        val edited = job.copy(
            objective = objective,
            description = description,
            status = statusId,
            assignedUserId = assignedUserId,
            assignedUserIds = assignedUserIds,
            startDay = localStartDay,
            startDateTime = localStartTime?.let { localStartDay?.toLocalDateTime(it) },
            endDateTime = localEndTime?.let { localStartDay?.toLocalDateTime(it) },
            poiId = poi?.serverId,
            localPoiId = poi?.localId,
            address = address,
            contactName = contactName,
            contactEmail = contactEmail,
            contactPhone = contactPhone,
            formIds = forms.map { it.serverID },
            recurrence = recurrence,
            jobTypeId = jobTypeId,
            customFields = customFields,
            items = items ?: job.items,
        )
        // Only a real status change moves lastStatusChangeDate; for example, status 3 edited to 3
        // keeps the old time. It is set on the copy, so the passed job is untouched.
        if (statusId != job.status) edited.lastStatusChangeDate = LocalDateTime.now()
        // The edited copy is checked with its original localId, and update is not reached when
        // there is a conflict.
        findConflict(edited)?.let { return it }
        update(edited, null, true)
        return EditJobResult(EditJobResult.Result.SUCCESS_EDIT, edited, poi, poiGroup)
    }

    /**
     * A pending job of the same name at the same day and time, or an overlapping job of one of the
     * assignees; null when there is none. The conflicting job goes with the error.
     */
    private suspend fun findConflict(job: Job): EditJobResult? {
        // Zero-padded year-month-day text, the form the count queries receive.
        val day = job.startDay?.toString("yyyy-MM-dd")
        val start = job.startDateTime
        // The query is chosen by what is set: no day, a day without start time, or both. For jobs
        // built above, a start can't exist without a day because startDateTime is derived from
        // startDay.
        val sameName = when {
            day == null -> countSameWithoutDate(job.objective, JobStatus.PENDING_ROLE, job.localId)
            start == null -> countSameWithoutTime(job.objective, JobStatus.PENDING_ROLE, day, job.localId)
            else -> countSame(job.objective, JobStatus.PENDING_ROLE, day, start.toEpoch(), job.localId)
        }
        // A same-name match is reported before any overlap and carries no job.
        if (sameName > 0) return EditJobResult(EditJobResult.Result.ERROR_JOB_WITH_SAME_NAME)
        val end = job.endDateTime
        // Joda's Interval throws when end is before start, so only jobs with both ends in order
        // are checked. Equal ends give an empty interval; a job with only a start skips the check.
        if (start != null && end != null && !end.isBefore(start)) {
            // UTC has no daylight-saving gaps, so every local time converts. Using the same zone
            // on both ends keeps the length, e.g. 09:00 to 10:30 stays 90 minutes.
            val interval = Interval(start.toDateTime(DateTimeZone.UTC), end.toDateTime(DateTimeZone.UTC))
            // Gets the job's own localId, the interval and both assignee fields; whatever it
            // returns goes back with the error.
            getAllOpenAndWithStartDateAndTime()
                .findConflictingJobs(job.localId, interval, job.assignedUserId, job.assignedUserIds)
                ?.let { return EditJobResult(EditJobResult.Result.ERROR_JOB_INTERSECTION, it) }
        }
        // Null tells the caller it may save.
        return null
    }
}
