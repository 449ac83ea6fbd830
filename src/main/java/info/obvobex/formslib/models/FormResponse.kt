/*
 * Carries one completed form as an immutable Gson model: survey id and title, who filled it, where
 * and when, and the answers in order.
 */
package info.obvobex.formslib.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class FormResponse(
    val id: Long,
    val title: String,
    val client: String?,
    val user: String?,

    @SerializedName("work_id")
    val workId: String?,

    val timestamp: Long = System.currentTimeMillis(),
    val location: LocationResponse?,
    val responseStack: List<QuestionResponseItem> = listOf(),

    @SerializedName("vehicle_id")
    val vehicleId: Long?,

    val duration: Long,
    val poiId: Long?,
) {
    fun toJsonString(gson: Gson): String {
        return gson.toJson(this)
    }
}
