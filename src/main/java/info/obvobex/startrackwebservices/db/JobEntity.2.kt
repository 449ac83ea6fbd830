package info.obvobex.startrackwebservices.db

import info.obvobex.apirepository.model.ApiItem
import info.obvobex.apirepository.model.ApiJob
import info.obvobex.lib.jobs.models.Item
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.convertToUTC
import info.obvobex.lib.jobs.models.toApiLatestLocation
import info.obvobex.lib.jobs.models.toEpoch
import org.joda.time.DateTimeZone
import org.joda.time.LocalDateTime
import org.joda.time.Seconds
import org.joda.time.format.DateTimeFormat

fun isSameAs(one: LocalDateTime?, other: LocalDateTime?): Boolean {
    return one == other
}

/**
 * Missing lists become empty lists and missing status-change or recurrence end dates become empty
 * strings, so the API model gets no nulls there. Recurrence frequency and interval, when absent,
 * become the text "null" through toString().
 */
fun JobEntity.toApiJob(): ApiJob {
    val startDateTimeUtc = startDateTime?.convertToUTC()
    // The start date prefers the UTC-converted start time, so it can differ from the stored
    // startDay near midnight; startDay is used only when no start time is set.
    val startDay = startDateTimeUtc?.toString("yyyy-MM-dd") ?: startDay?.toString("yyyy-MM-dd")
    val lastStatusChangeDateUtc = lastStatusChangeDate?.convertToUTC()

    // Z prints the zone offset without a colon, e.g. "2024-01-05 13:00:00+0000"-style values end
    // in "+0000".
    val formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ")

    // Duration is in whole seconds and only set when both start and end exist; e.g. 09:00 to 10:30
    // gives 5400. It is taken from the unconverted times, so conversion does not affect it.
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
 * Keeps the local times as stored; only the API mapping converts to UTC.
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

fun ItemEntity.toItem() = Item(
    quantity = quantity,
    description = description,
    volume = volume,
    weight = weight,
    unitPrice = unitPrice
)

/**
 * historyEventId defaults to -1 when the caller passes none.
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
 * Field-for-field copy; the inverse of toItem.
 */
fun Item.toItemEntity() = ItemEntity(
    quantity = quantity,
    description = description,
    volume = volume,
    weight = weight,
    unitPrice = unitPrice
)
