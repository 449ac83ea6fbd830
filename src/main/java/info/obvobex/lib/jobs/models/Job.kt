package info.obvobex.lib.jobs.models

import android.location.Location
import info.obvobex.lib.jobs.JobStatus
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime

data class Job(
    var localId: Long = 0L,
    var id: Long? = null,
    val clientId: Long = -1,
    val creationDateTime: LocalDateTime? = null,
    val objective: String = "",
    val description: String? = null,
    val createdBy: Long = -1,
    // 0=open, 1=completed, 2=canceled
    var status: Long = STATUS_OPEN,
    val assignedUserId: Long? = null,
    var startDay: LocalDate? = null,
    val startDateTime: LocalDateTime? = null,
    val endDateTime: LocalDateTime? = null,

    // réf. au POI du job
    val poiId: Long? = null,
    // réf. au POI de la DB locale (du phone) quand le POI du job a été téléchargé du serveur
    val localPoiId: Long? = null,

    val address: String? = null,

    val contactName: String? = null,
    val contactEmail: String? = null,
    val contactPhone: String? = null,

    var formIds: List<Long> = listOf(),

    var closedDateTime: LocalDateTime? = null,
    var lastStatusChangeDate: LocalDateTime? = null,

    var latestLocation: LatestLocation? = null,
    val recurrence: Recurrence? = null,
    val jobTypeId: Long? = null,
    val customFields: Map<String, Any>? = null,

    val assignedUserIds: List<Long>? = null,
    /** a list of Items for this job. */
    val items: List<Item> = listOf(),
) {

    override fun toString(): String {
        // Prints assignedUserIds only when assignedUserId is null.
        return "Job(id=$id objective='$objective' startDay=$startDay startDateTime=$startDateTime assignedUserId/s=${assignedUserId ?: assignedUserIds}" +
            ")"
    }

    /**
     * A status code that is missing from the map counts as inactive.
     */
    fun isActive(statuses: Map<Long, JobStatus>): Boolean {
        val jobStatus = statuses[status]
        if (jobStatus != null) {
            return jobStatus.isPendingWorkFlow()
        }
        return false
    }

    /**
     * Same as equals() minus customFields, latestLocation, recurrence, jobTypeId, assignedUserIds
     * and items. Date-times are compared with isSameAs rather than ==.
     */
    fun isExactlyTheSame(job: Job): Boolean {
        // note: ne pas comparer customFields
        return localId == job.localId && id == job.id &&
            clientId == job.clientId &&
            creationDateTime isSameAs job.creationDateTime &&
            objective == job.objective &&
            description == job.description &&
            createdBy == job.createdBy &&
            status == job.status &&
            assignedUserId == job.assignedUserId &&
            startDay == job.startDay &&
            startDateTime isSameAs job.startDateTime &&
            endDateTime isSameAs job.endDateTime &&
            poiId == job.poiId &&
            localPoiId == job.localPoiId &&
            address == job.address &&
            contactName == job.contactName &&
            contactEmail == job.contactEmail &&
            contactPhone == job.contactPhone &&
            formIds == job.formIds &&
            closedDateTime isSameAs job.closedDateTime &&
            lastStatusChangeDate isSameAs job.lastStatusChangeDate
    }

    /**
     * Location.time is in milliseconds, so it is divided by 1000 to store seconds, e.g. 1_500_000
     * ms becomes 1500. A null location leaves latestLocation as it is.
     */
    fun setLatestLocation(location: Location?) {
        location?.apply {
            latestLocation = LatestLocation(latitude, longitude, time / 1000L)
        }
    }

    /**
     * True if the id is above the recurrence threshold, or if the recurrence has both a positive
     * interval and a positive frequency. A null or zero interval or frequency alone doesn't count.
     */
    fun isRecurrent(): Boolean {
        if (id != null &&
            id!! > MINIMUM_RECURRENCE_ID
        ) {  // recurrence id are job_id + offset (*1E9)
            return true
        }
        if ((recurrence?.interval ?: 0) > 0 && (recurrence?.frequency ?: 0) > 0) {
            return true
        }
        return false
    }

    /**
     * For an id above the recurrence threshold, the original job id is the integer part of id /
     * 1E9 (e.g. 5_000_000_123 gives 5). Otherwise the id comes back unchanged, null included.
     */
    fun findOriginalJobId(): Long? {
        return if (id != null && id!! > MINIMUM_RECURRENCE_ID)
            (id!! / 1E9).toLong()
        else
            id
    }

    companion object {
        const val STATUS_OPEN = 0L
        const val STATUS_COMPLETED = 1L
        const val STATUS_CANCELED = 2L
        /**
         * A Double, so the Long id is widened before the comparison.
         */
        private const val MINIMUM_RECURRENCE_ID = 1E9
    }
}
