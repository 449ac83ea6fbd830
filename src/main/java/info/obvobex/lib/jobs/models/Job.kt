/*
 * Holds the app's job record and converts it to and from the API model. toApiJob turns
 * device-local date-times into UTC strings, a separate date and time, a duration in seconds and
 * epoch seconds. toJob reverses these steps: it rebuilds start and end from date, time and
 * duration, and moves UTC values back into the device's default zone. Both directions rely on the
 * time helpers at the bottom, so a format changed on one side must be matched on the other.
 */
package info.obvobex.lib.jobs.models

import android.location.Location
import info.obvobex.lib.jobs.JobStatus
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import info.obvobex.apirepository.model.ApiItem
import info.obvobex.apirepository.model.ApiJob
import info.obvobex.apirepository.model.ApiLatestLocation
import org.joda.time.DateTimeZone
import org.joda.time.Duration
import org.joda.time.Instant
import org.joda.time.LocalTime
import org.joda.time.Seconds
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Mutable job record with separate localId and id fields; isRecurrent and findOriginalJobId read
 * meaning into how large id is.
 */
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

    /**
     * Shows assignedUserId when it is set, otherwise the assignedUserIds list.
     */
    override fun toString(): String {
        return "Job(id=$id objective='$objective' startDay=$startDay startDateTime=$startDateTime assignedUserId/s=${assignedUserId ?: assignedUserIds}" +
            ")"
    }

    /**
     * Looks up the JobStatus keyed by this job's status code and returns its isPendingWorkFlow
     * result; a code missing from the map gives false.
     */
    fun isActive(statuses: Map<Long, JobStatus>): Boolean {
        val jobStatus = statuses[status]
        if (jobStatus != null) {
            return jobStatus.isPendingWorkFlow()
        }
        return false
    }

    /**
     * Unlike the data class equals, this leaves out customFields, latestLocation, recurrence,
     * jobTypeId, assignedUserIds and items, so jobs that differ only there still count as the
     * same.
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
     * A null location leaves latestLocation unchanged; the fix time in milliseconds is stored in
     * seconds, e.g. 12345678 ms becomes 12345.
     */
    fun setLatestLocation(location: Location?) {
        location?.apply {
            latestLocation = LatestLocation(latitude, longitude, time / 1000L)
        }
    }

    fun isRecurrent(): Boolean {
        // Ids above 1E9 count as recurrent whatever recurrence holds; the Long is compared against
        // a Double constant.
        if (id != null &&
            id!! > MINIMUM_RECURRENCE_ID
        ) {  // recurrence id are job_id + offset (*1E9)
            return true
        }
        // Otherwise both interval and frequency must be positive; a null recurrence or null field
        // reads as 0.
        if ((recurrence?.interval ?: 0) > 0 && (recurrence?.frequency ?: 0) > 0) {
            return true
        }
        return false
    }

    /**
     * Divides by 1E9 and truncates, e.g. id 42000000007 gives 42; null ids and ids up to 1E9 come
     * back unchanged.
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
        private const val MINIMUM_RECURRENCE_ID = 1E9
    }
}

/**
 * Plain equality, so two nulls match and null never matches a value.
 */
infix fun LocalDateTime?.isSameAs(other: LocalDateTime?) = this == other

fun Job.toApiJob(): ApiJob {

    // startDateTime is taken as device-local wall time and converted first, so the date can roll
    // over, e.g. 01:30 at UTC+2 becomes 23:30 on the previous UTC day.
    val startDateUTC = startDateTime?.convertToUTC()

    // Without startDateTime, the unconverted startDay is sent and startTime stays null.
    val startDate = startDateUTC?.toString("yyyy-MM-dd") ?: startDay?.toString("yyyy-MM-dd")

    val lastStatusChangeDateUtc = lastStatusChangeDate?.convertToUTC()

    // Format used for the date-time values sent to the API
    val saveFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ")

    // creationDateTime is formatted as stored, without the UTC conversion applied to
    // lastStatusChangeDate. Recurrence frequency and interval go through toString, so a missing
    // value is sent as the text null, which toInt in toJob cannot parse.
    return ApiJob(
        id = id,
        clientId = clientId,
        creationDate = creationDateTime?.toString(saveFormat),
        objective = objective,
        description = description,
        createdBy = createdBy,
        status = status,
        assignedUserId = assignedUserId,
        assignedUserIds = assignedUserIds,
        startDate = startDate,
        startTime = startDateUTC?.toString("HH:mm:ss"),
        duration = if (startDateTime != null && endDateTime != null) {
            // Seconds from start to end, negative when end is earlier; toJob adds this back to
            // rebuild endDateTime.
            Seconds.secondsBetween(startDateTime, endDateTime).seconds
        } else {
            null
        },
        poiId = poiId,
        address = address,
        contactName = contactName,
        contactEmail = contactEmail,
        phoneNumber = contactPhone,
        formIds = formIds,
        closedDate = closedDateTime?.toEpoch(),
        lastStatusChangeDate = lastStatusChangeDateUtc?.toString(saveFormat) ?: "",
        latestLocation = latestLocation.toApiLatestLocation(),
        recurrenceFrequency = recurrence?.frequency.toString(),
        recurrenceInterval = recurrence?.interval.toString(),
        recurrenceEndDate = recurrence?.endDate?.toString(saveFormat) ?: "",
        recurrenceExceptions = recurrence?.exceptions,
        jobTypeId = jobTypeId,
        customFields = customFields,
        items = items.map(Item::toApiItem),
    )
}

/**
 * Field-by-field copy; toItem is its inverse.
 */
fun Item.toApiItem(): ApiItem {
    return ApiItem(
        quantity = quantity,
        description = description,
        volume = volume,
        weight = weight,
        unitPrice = unitPrice,
    )
}

/**
 * Null in gives null out, so a job without a location sends none.
 */
fun LatestLocation?.toApiLatestLocation(): ApiLatestLocation? {
    if (this == null) {
        return null
    }

    return ApiLatestLocation(
        latitude = latitude,
        longitude = longitude,
        timestamp = timestamp,
    )
}

/**
 * UTILS
 */
fun Int?.toJodaDuration() = Duration((this ?: 0).toLong() * 1000) // duration is saved in seconds

/**
 * Reads the value as wall time in the device's default zone and returns the same instant as UTC
 * wall time; convertToLocalZone is the inverse.
 */
fun LocalDateTime.convertToUTC(): LocalDateTime {
    return toDateTime(DateTimeZone.getDefault()).withZone(DateTimeZone.UTC).toLocalDateTime()
}

fun LocalDateTime.convertToLocalZone(): LocalDateTime {
    return toDateTime(DateTimeZone.UTC).withZone(DateTimeZone.getDefault()).toLocalDateTime()
}

/**
 * Epoch seconds to device-local wall time, matching what toEpoch produces.
 */
fun Long.epochToLocalDateTime(): LocalDateTime {
    return epochToInstant()
        .toDateTime(DateTimeZone.UTC)
        .withZone(DateTimeZone.getDefault())
        .toLocalDateTime()
}

/**
 * Seconds times 1000, since Instant counts milliseconds.
 */
fun Long.epochToInstant() = Instant(this * 1000) // epoch is saved in seconds

/**
 * Integer division drops the milliseconds.
 */
fun LocalDateTime.toEpoch() =
    toDateTime(DateTimeZone.getDefault()).withZone(DateTimeZone.UTC).toInstant().millis / 1000 // epoch is saved in seconds


fun ApiJob.toJob(): Job {
    // Errors from LocalDate.parse are not caught here, unlike the start time below, which falls
    // back to null.
    val startDate = startDate?.let {
        LocalDate.parse(it)
    }
    val startTime = try {
        startTime?.let {
            LocalTime.parse(it)
        }
    } catch (e: Exception) {
        null
    }

    val saveFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ")

    var finalStartDay: LocalDate? = startDate
    var finalStartDateTime: LocalDateTime? = null

    // Date and time arrive in UTC. The combined value is moved to the local zone and startDay is
    // derived again from it, so it can differ from the API date by one day.
    if (startDate != null && startTime != null) {
        finalStartDateTime = startDate.toLocalDateTime(startTime).convertToLocalZone()
        finalStartDay = finalStartDateTime.toLocalDate()
    }

    // A null duration counts as zero seconds, so endDateTime then equals startDateTime; with no
    // start time, both stay null.
    val finalEndDateTime = finalStartDateTime?.plus(duration.toJodaDuration())
    // The empty string that toApiJob sends for a missing value maps back to null.
    val finalLastStatusChangeDate = if (lastStatusChangeDate.isNullOrBlank()) {
        null
    } else {
        parseDateToLocalDateTime(lastStatusChangeDate, saveFormat)
    }

    // A parse failure in frequency, interval or end date turns the whole recurrence into null
    // rather than keeping the parts that parsed.
    val finalRecurrence = try {
        Recurrence(
            frequency = recurrenceFrequency?.toInt(),
            interval = recurrenceInterval?.toInt(),
            endDate = parseDateToLocalDateTime(recurrenceEndDate, saveFormat),
            exceptions = recurrenceExceptions
        )
    } catch (e: Exception) {
        null
    }

    // formIds is copied into a new ArrayList, so changes to the job's list do not reach the
    // ApiJob; a missing clientId or createdBy becomes -1.
    return Job(
        id = id,
        clientId = clientId ?: -1,
        creationDateTime = parseDateToLocalDateTime(creationDate, saveFormat),
        objective = objective,
        description = description,
        createdBy = createdBy ?: -1,
        status = status,
        assignedUserId = assignedUserId,
        assignedUserIds = assignedUserIds,
        startDay = finalStartDay,
        startDateTime = finalStartDateTime,
        endDateTime = finalEndDateTime,
        poiId = poiId,
        address = address,
        contactName = contactName,
        contactEmail = contactEmail,
        contactPhone = phoneNumber,
        formIds = ArrayList(formIds),
        closedDateTime = closedDate?.epochToLocalDateTime(),
        lastStatusChangeDate = finalLastStatusChangeDate,
        latestLocation = latestLocation.toJobLatestLocation(),
        recurrence = finalRecurrence,
        jobTypeId = jobTypeId,
        customFields = customFields,
        items = items?.map(ApiItem::toItem) ?: emptyList(),
    )
}

/**
 * Inverse of toApiItem.
 */
fun ApiItem.toItem(): Item {
    return Item(
        quantity = quantity,
        description = description,
        volume = volume,
        weight = weight,
        unitPrice = unitPrice,
    )
}

/**
 * Returns null for blank or malformed JSON. Otherwise it stores every top-level value as its
 * toString text, nested objects as JSON text, in the order keys() yields them.
 */
private fun parseCustomFields(customFields: String?): Map<String, String>? {
    if (customFields.isNullOrBlank()) {
        return null
    }

    val result = linkedMapOf<String, String>()
    try {
        val json = JSONObject(customFields)
        json.keys().forEach { key ->
            val value = json[key]
            result[key] = value.toString()
        }
    } catch (e: Exception) {
        return null
    }

    return result
}

/**
 * Null-preserving field copy, the inverse of toApiLatestLocation.
 */
private fun ApiLatestLocation?.toJobLatestLocation(): LatestLocation? {
    if (this == null) {
        return null
    }

    return LatestLocation(
        latitude = latitude,
        longitude = longitude,
        timestamp = timestamp,
    )
}

/**
 * Blank input gives null. Joda's parseDateTime applies any offset in the text and returns the time
 * in the formatter's zone, the device default, so a UTC value sent with +0000 comes back as local
 * wall time; parse failures propagate to the caller.
 */
fun parseDateToLocalDateTime(dateTimeString: String?, isoFormat: DateTimeFormatter): LocalDateTime? {
    if (dateTimeString.isNullOrBlank()) {
        return null
    }

    return isoFormat.parseDateTime(dateTimeString).toLocalDateTime()
}
