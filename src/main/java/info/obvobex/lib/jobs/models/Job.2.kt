package info.obvobex.lib.jobs.models

import info.obvobex.apirepository.model.ApiItem
import info.obvobex.apirepository.model.ApiJob
import info.obvobex.apirepository.model.ApiLatestLocation
import org.joda.time.DateTimeZone
import org.joda.time.Duration
import org.joda.time.Instant
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import org.joda.time.Seconds
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Two nulls count as the same.
 */
infix fun LocalDateTime?.isSameAs(other: LocalDateTime?) = this == other

/**
 * Start date and time are sent in UTC, so the sent date can differ from the local day. For
 * example, at UTC+2 a local start of 01:30 is sent as 23:30 on the previous day. Without a start
 * time, startDay is sent unchanged.
 */
fun Job.toApiJob(): ApiJob {

    val startDateUTC = startDateTime?.convertToUTC()

    val startDate = startDateUTC?.toString("yyyy-MM-dd") ?: startDay?.toString("yyyy-MM-dd")

    val lastStatusChangeDateUtc = lastStatusChangeDate?.convertToUTC()

    // Format used for the date-time values sent to the API
    val saveFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ")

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
            // Whole seconds between start and end. For example, 09:00 to 10:30 gives 5400.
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

fun Item.toApiItem(): ApiItem {
    return ApiItem(
        quantity = quantity,
        description = description,
        volume = volume,
        weight = weight,
        unitPrice = unitPrice,
    )
}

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
 * Treats the value as device-local wall time. For example, at UTC-3, 10:00 becomes 13:00.
 */
fun LocalDateTime.convertToUTC(): LocalDateTime {
    return toDateTime(DateTimeZone.getDefault()).withZone(DateTimeZone.UTC).toLocalDateTime()
}

fun LocalDateTime.convertToLocalZone(): LocalDateTime {
    return toDateTime(DateTimeZone.UTC).withZone(DateTimeZone.getDefault()).toLocalDateTime()
}

/**
 * Epoch seconds to device-local wall time, the reverse of toEpoch.
 */
fun Long.epochToLocalDateTime(): LocalDateTime {
    return epochToInstant()
        .toDateTime(DateTimeZone.UTC)
        .withZone(DateTimeZone.getDefault())
        .toLocalDateTime()
}

fun Long.epochToInstant() = Instant(this * 1000) // epoch is saved in seconds

/**
 * Whole seconds only, so 1500 ms becomes 1.
 */
fun LocalDateTime.toEpoch() =
    toDateTime(DateTimeZone.getDefault()).withZone(DateTimeZone.UTC).toInstant().millis / 1000 // epoch is saved in seconds


/**
 * Reverses toApiJob. The API's UTC start is shifted back to local time, and the end is rebuilt
 * from the duration.
 */
fun ApiJob.toJob(): Job {
    val startDate = startDate?.let {
        LocalDate.parse(it)
    }
    // An unparsable start time becomes null, so only the start day is kept.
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

    // The start day is taken again from the local date-time because the UTC-to-local shift can
    // move it to another day.
    if (startDate != null && startTime != null) {
        finalStartDateTime = startDate.toLocalDateTime(startTime).convertToLocalZone()
        finalStartDay = finalStartDateTime.toLocalDate()
    }

    // A missing duration counts as zero, so the end equals the start.
    val finalEndDateTime = finalStartDateTime?.plus(duration.toJodaDuration())
    val finalLastStatusChangeDate = if (lastStatusChangeDate.isNullOrBlank()) {
        null
    } else {
        parseDateToLocalDateTime(lastStatusChangeDate, saveFormat)
    }

    // If the frequency or interval is not numeric, or the end date cannot be parsed, the whole
    // recurrence becomes null.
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

    // clientId and createdBy fall back to -1 when they are absent.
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

fun ApiItem.toItem(): Item {
    return Item(
        quantity = quantity,
        description = description,
        volume = volume,
        weight = weight,
        unitPrice = unitPrice,
    )
}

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
 * Null or blank input gives null. Any other string must match the format or parsing throws. The
 * offset in the string is applied, and the wall time is returned in the formatter's zone, or in
 * the default zone when none is set.
 */
fun parseDateToLocalDateTime(dateTimeString: String?, isoFormat: DateTimeFormatter): LocalDateTime? {
    if (dateTimeString.isNullOrBlank()) {
        return null
    }

    return isoFormat.parseDateTime(dateTimeString).toLocalDateTime()
}
