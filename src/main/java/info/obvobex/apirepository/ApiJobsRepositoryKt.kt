/*
 * Flattens an ApiJob into a string-to-string map for sending. Each field gets its wire key, id
 * lists are comma-joined, and location, custom fields and items are embedded as JSON strings.
 * toStringMap then stringifies the values and drops absent ones.
 */
@file:JvmName("ApiJobsRepositoryKt")

package info.obvobex.apirepository

import com.google.gson.Gson

import info.obvobex.apirepository.model.ApiJob
import info.obvobex.apirepository.model.ApiLatestLocation

import java.util.Locale

/**
 * Rounds each coordinate to seven decimals with a dot separator, then parses it back to Double so
 * trailing zeros vanish: 1.23456789 becomes 1.2345679. A null receiver yields null.
 */
fun ApiLatestLocation?.serialize(): String? =
    this?.let {
        """{"latitude":${"%.7f".format(Locale.US, it.latitude).toDouble()},"longitude":${"%.7f".format(Locale.US, it.longitude).toDouble()},"timestamp":${it.timestamp}}"""
    }

fun ApiJob.toMap(includeNullValues: Boolean = false): Map<String, String> = toStringMap(
    mapOf(
        "creation_date" to creationDate,
        "objective" to objective,
        "description" to description,
        "status" to status,
        "assigned_user_id" to assignedUserId,
        "assigned_user_ids" to assignedUserIds?.joinToString(","),
        "start_date" to startDate,
        "start_time" to startTime,
        "duration" to duration,
        "poi_id" to poiId,
        "address" to address,
        "contact_name" to contactName,
        "contact_email" to contactEmail,
        "phone_number" to phoneNumber,
        "form_ids" to formIds.joinToString(","),
        "last_status_change_date" to lastStatusChangeDate,
        "latestLocation" to latestLocation.serialize(),
        "recurrence_frequency" to recurrenceFrequency,
        "recurrence_interval" to recurrenceInterval,
        "recurrence_end_date" to recurrenceEndDate,
        "job_type_id" to jobTypeId,
        // Nested values are sent as JSON strings
        "custom_fields" to customFields?.let { Gson().toJson(it) },
        "items" to if (!items.isNullOrEmpty()) Gson().toJson(items) else null
    ),
    includeNullValues
)

/**
 * Every value is stringified, so null becomes "null". Those entries are dropped unless
 * includeNullValues is set, and empty strings, such as an empty formIds join, are always dropped.
 */
fun toStringMap(map: Map<String, Any?>, includeNullValues: Boolean = false): Map<String, String> =
    map.mapValues { item -> item.value.toString() }
        .filter { (_, v) -> !(!includeNullValues && v == "null" || v == "") }
