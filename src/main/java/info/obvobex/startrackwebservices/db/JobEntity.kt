/*
 * Defines the Room-stored job row and converts it to and from the domain model Job and the backend
 * model ApiJob. A Job becomes a JobEntity through toJobEntity, which adds the pendingUpdate and
 * historyEventId values that the caller supplies. A stored row goes back out through toJob for the
 * app, or through toApiJob for the backend, which turns date/times into formatted strings and the
 * end time into a duration. Items are mapped one by one through ItemEntity at every step, and
 * isExactlyTheSame compares two stored rows, leaving date/time equality to isSameAs.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.models.LatestLocation
import info.obvobex.lib.jobs.models.Recurrence
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import info.obvobex.apirepository.model.ApiItem
import info.obvobex.apirepository.model.ApiJob
import info.obvobex.lib.jobs.models.Item
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.convertToUTC
import info.obvobex.lib.jobs.models.toApiLatestLocation
import info.obvobex.lib.jobs.models.toEpoch
import org.joda.time.DateTimeZone
import org.joda.time.Seconds
import org.joda.time.format.DateTimeFormat

/**
 * The unique index on id allows at most one row per backend id. Because id is nullable and SQLite
 * treats NULLs as distinct in a unique index, any number of rows whose id is still null can exist
 * side by side. A localId of 0 lets Room generate a new key on insert.
 */
@Entity(indices = [Index(value = ["id"], unique = true)])
data class JobEntity(
    @PrimaryKey(autoGenerate = true)
    var localId: Long = 0L,
    var id: Long? = null,
    val clientId: Long = -1L,
    /**
     * The date/time that the job was created.
     */
    val creationDateTime: LocalDateTime? = null,
    /**
     * A short description of what needs to be done
     */
    val objective: String = "",
    /**
     * A longer description of the job
     */
    val description: String? = null,
    /**
     * The ID of the user that created the job
     */
    val createdBy: Long = -1L,
    /**
     * The current status of the job. See [JobStatus] for more info
     */
    var status: Long = 0L,
    /**
     * A list of all the users assigned to the job
     */
    val assignedUserIds: List<Long>? = null,
    /**
     * The date the job starts
     */
    var startDay: LocalDate? = null,
    /**
     * The date/time the job should start on
     */
    val startDateTime: LocalDateTime? = null,
    /**
     * The date/time the job ends on
     */
    val endDateTime: LocalDateTime? = null,
    val poiId: Long? = null,
    val localPoiId: Long? = null,
    /**
     * The address that the user should travel to
     */
    val address: String? = null,
    val contactName: String? = null,
    val contactEmail: String? = null,
    val phoneNumber: String? = null,
    /**
     * The list of all the forms that have been attached to this job
     */
    var formIds: List<Long>? = null,

    /**
     * The date/time the job was closed
     */
    var closedDateTime: LocalDateTime? = null,
    /**
     * The date/time that the state of this job instance last changed.
     */
    var lastStatusChangeDate: LocalDateTime? = null,
    var latestLocation: LatestLocation? = null,
    /**
     * Recurrence rule of the job, if it is repeated
     */
    @Embedded(prefix = "recurrence")
    val recurrence: Recurrence? = null,
    /**
     * Set true if the local state has some update that hasn't been committed to the backend.
     * Set back to false only once all states are in sync
     */
    var pendingUpdate: Boolean = false,
    var historyEventId: Long = -1,
    val jobTypeId: Long?,
    val customFields: Map<String, Any>? = null,
    val items: List<ItemEntity>? = emptyList(),
) {


    /**
     * Looks up the numeric status in the supplied map. A code missing from the map counts as not
     * active instead of throwing.
     */
    fun isActive(statuses: Map<Long, JobStatus>): Boolean = statuses[status]?.isPendingWorkFlow() ?: false

    /**
     * Compares the job field by field, using [isSameAs] for the date/times.
     */
    fun isExactlyTheSame(job: JobEntity): Boolean {

        // contactName, contactEmail, latestLocation, recurrence, historyEventId, jobTypeId,
        // customFields and items take no part in this comparison. Two rows that differ only in
        // those fields still return true.
        return job.localId == localId
                && job.id == id
                && job.clientId == clientId
                && isSameAs(creationDateTime, job.creationDateTime)
                && job.objective == objective
                && job.description == description
                && job.createdBy == createdBy
                && job.status == status
                && job.assignedUserIds == assignedUserIds
                && job.startDay == startDay
                && isSameAs(startDateTime, job.startDateTime)
                && isSameAs(endDateTime, job.endDateTime)
                && job.poiId == poiId
                && job.localPoiId == localPoiId
                && job.address == address
                && job.phoneNumber == phoneNumber
                && job.formIds == formIds
                && isSameAs(closedDateTime, job.closedDateTime)
                && job.pendingUpdate == pendingUpdate
                && isSameAs(lastStatusChangeDate, job.lastStatusChangeDate)
    }

    /**
     * Shows only the ids, the objective and the start fields, replacing the data class's generated
     * string that lists every field.
     */
    override fun toString(): String {
        return "Job(id=$id, localId=$localId" +
                " objective='$objective', startDay=$startDay, startDateTime=$startDateTime)"
    }

    companion object {
        const val JOB_TABLE_NAME = "Job"
    }
}

/**
 * Plain equality on Joda LocalDateTime. Two nulls match, null never matches a value, and non-null
 * values must agree down to the millisecond.
 */
fun isSameAs(one: LocalDateTime?, other: LocalDateTime?): Boolean {
    return one == other
}

fun JobEntity.toApiJob(): ApiJob {
    // The start date sent to the backend is taken from the UTC-converted start time when one
    // exists. It can therefore fall on a different day than the stored startDay, which is used
    // only when startDateTime is null.
    val startDateTimeUtc = startDateTime?.convertToUTC()
    val startDay = startDateTimeUtc?.toString("yyyy-MM-dd") ?: startDay?.toString("yyyy-MM-dd")
    val lastStatusChangeDateUtc = lastStatusChangeDate?.convertToUTC()

    // The Z in the pattern appends the zone offset without a colon, for example +0000. Both
    // creationDate and lastStatusChangeDate are formatted with it.
    val formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ")

    // creationDate goes through toDateTime() with the default zone, so it carries the device's
    // offset. lastStatusChangeDate is placed in UTC first and becomes an empty string when absent.
    // duration is the end minus the start in whole seconds: a start at 09:00 and an end at 10:30
    // give 5400. It is negative if the end comes before the start and null if either value is
    // missing. Null formIds and items become empty lists, and recurrenceEndDate becomes an empty
    // string when absent.
    return ApiJob(
        id = id,
        clientId = clientId,
        creationDate = creationDateTime?.toDateTime()?.toString(formatter),
        objective = objective,
        description = description,
        createdBy = createdBy,
        status = status,
        assignedUserIds = assignedUserIds,
        startDate = startDay,
        startTime = startDateTimeUtc?.toString("HH:mm:ss"),
        duration = if (endDateTime != null && startDateTime != null) Seconds.secondsBetween(startDateTime, endDateTime).seconds else null,
        poiId = poiId,
        address = address,
        contactName = contactName,
        contactEmail = contactEmail,
        phoneNumber = phoneNumber,
        formIds = formIds ?: listOf(),
        closedDate = closedDateTime?.toEpoch(),
        lastStatusChangeDate = lastStatusChangeDateUtc?.toDateTime(DateTimeZone.UTC)?.toString(formatter) ?: "",
        latestLocation = latestLocation.toApiLatestLocation(),
        recurrenceFrequency = recurrence?.frequency.toString(),
        recurrenceInterval = recurrence?.interval.toString(),
        recurrenceEndDate = recurrence?.endDate?.toDateTime()?.toString(formatter) ?: "",
        recurrenceExceptions = recurrence?.exceptions,
        jobTypeId = jobTypeId,
        customFields = customFields,
        items = items?.map { it.toApiItem() } ?: listOf()
    )
}

/**
 * Copies the five item fields unchanged into the backend item model.
 */
fun ItemEntity.toApiItem(): ApiItem {
    return ApiItem(
        quantity = quantity,
        description = description,
        volume = volume,
        weight = weight,
        unitPrice = unitPrice
    )
}

/**
 * pendingUpdate and historyEventId are not carried over to Job, so a round trip through
 * toJobEntity needs them passed back in. Null formIds and null items become empty lists here.
 */
fun JobEntity.toJob() = Job(
    localId = localId,
    id = id,
    clientId = clientId,
    creationDateTime = creationDateTime,
    objective = objective,
    description = description,
    createdBy = createdBy,
    status = status,
    assignedUserIds = assignedUserIds,
    startDay = startDay,
    startDateTime = startDateTime,
    endDateTime = endDateTime,
    poiId = poiId,
    localPoiId = localPoiId,
    address = address,
    contactName = contactName,
    contactEmail = contactEmail,
    contactPhone = phoneNumber,
    formIds = formIds ?: listOf(),
    closedDateTime = closedDateTime,
    lastStatusChangeDate = lastStatusChangeDate,
    latestLocation = latestLocation,
    recurrence = recurrence,
    jobTypeId = jobTypeId,
    customFields = customFields,
    items = items?.map { it.toItem() } ?: listOf()
)

/**
 * Field-for-field copy from the stored item to the domain item.
 */
fun ItemEntity.toItem() = Item(
    quantity = quantity,
    description = description,
    volume = volume,
    weight = weight,
    unitPrice = unitPrice
)

/**
 * The caller must state pendingUpdate, so every write decides whether the row still has to be
 * synced to the backend. historyEventId falls back to -1 when not given. items is mapped with no
 * null check, while formIds is passed through as it is.
 */
fun Job.toJobEntity(
    pendingUpdate: Boolean,
    historyEventId: Long = -1
) = JobEntity(
    localId = localId,
    id = id,
    clientId = clientId,
    creationDateTime = creationDateTime,
    objective = objective,
    description = description,
    createdBy = createdBy,
    status = status,
    assignedUserIds = assignedUserIds,
    startDay = startDay,
    startDateTime = startDateTime,
    endDateTime = endDateTime,
    poiId = poiId,
    localPoiId = localPoiId,
    address = address,
    contactName = contactName,
    contactEmail = contactEmail,
    phoneNumber = contactPhone,
    formIds = formIds,
    closedDateTime = closedDateTime,
    lastStatusChangeDate = lastStatusChangeDate,
    latestLocation = latestLocation,
    recurrence = recurrence,
    pendingUpdate = pendingUpdate,
    historyEventId = historyEventId,
    jobTypeId = jobTypeId,
    customFields = customFields,
    items = items.map { it.toItemEntity() }
)

/**
 * The reverse of toItem, copying the same five fields.
 */
fun Item.toItemEntity() = ItemEntity(
    quantity = quantity,
    description = description,
    volume = volume,
    weight = weight,
    unitPrice = unitPrice
)
