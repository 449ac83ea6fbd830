/*
 * Holds one job record as read from and written to JSON with Gson. Each property is tied to a
 * snake_case key by @SerializedName, except latestLocation, which Gson maps under its own property
 * name. job_type_id and custom_fields are read through their own type adapters instead of Gson's
 * default handling.
 */
package info.obvobex.apirepository.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Being a data class, equals, hashCode and copy cover every constructor property, including the
 * var ones. Those var properties (id, status, the start, closed and recurrence fields, and others)
 * can be changed after construction.
 */
data class ApiJob(
        @SerializedName("id")           var id: Long?,
        @SerializedName("client_id")    val clientId: Long?,
        @SerializedName("creation_date")val creationDate: String?,
        @SerializedName("objective")    val objective: String,
        @SerializedName("description")  val description: String? = null,
        @SerializedName("created_by")   val createdBy: Long?,
        @SerializedName("status")       var status: Long,
        @SerializedName("assigned_user_id") val assignedUserId: Long? = null,
        @SerializedName("assigned_user_ids") val assignedUserIds: List<Long>? = null,
        @SerializedName("start_date")   var startDate: String?,
        @SerializedName("start_time")   var startTime: String?,

        @SerializedName("duration")     val duration: Int?,
        @SerializedName("poi_id")       val poiId: Long?,
        @SerializedName("address")      val address: String?,
        @SerializedName("contact_name") val contactName: String?,
        @SerializedName("contact_email")val contactEmail: String?,
        @SerializedName("phone_number") val phoneNumber: String?,
        @SerializedName("form_ids")     val formIds: List<Long> = emptyList(),
        @SerializedName("closed_date")  var closedDate: Long?,
        @SerializedName("last_status_change_date")  var lastStatusChangeDate: String? = null,
        var latestLocation: ApiLatestLocation? = null,

        @SerializedName("recurrence_frequency")         var recurrenceFrequency: String?,
        @SerializedName("recurrence_interval")          var recurrenceInterval: String?,
        @SerializedName("recurrence_end_date")          var recurrenceEndDate: String?,
        @SerializedName("recurrence_exceptions")        var recurrenceExceptions: List<Long>?,

        @SerializedName("job_type_id")
        @JsonAdapter(EmptyStringToLongTypeAdapter::class)
        var jobTypeId: Long?,
        @SerializedName("custom_fields")
        @JsonAdapter(EmptyStringToMapTypeAdapter::class)
        val customFields: Map<String, Any>? = null,
        @SerializedName("items")
        val items: List<ApiItem>?
) {
    // Date and time patterns kept as compile-time constants, in the letter syntax of Java date
    // formatters.
    companion object {
        /**
         * This is the day pattern and the time pattern joined by a space, followed by Z, which a
         * SimpleDateFormat renders as a numeric offset such as +0100.
         */
        const val ISO_DATE_FORMAT = "yyyy-MM-dd HH:mm:ssZ"
        const val START_DAY_FORMAT = "yyyy-MM-dd"
        const val START_TIME_FORMAT = "HH:mm:ss"
    }
}
