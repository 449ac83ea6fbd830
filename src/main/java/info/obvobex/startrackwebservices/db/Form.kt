/*
 * Room entity for a form definition, with a converter for its two id lists, which turns into the
 * forms library's FormSummary when the forms code needs one.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import info.obvobex.formslib.models.FormSummary

/**
 * A form definition downloaded from the server, stored under its server id. formDefJson holds the
 * whole definition ("{}" when only the summary came); inspection forms (form type 1) are the ones
 * filled for a vehicle.
 */
@Entity(tableName = "form")
@TypeConverters(LongArrayListConverter::class)
data class Form(
    @PrimaryKey val id: Long,
    val title: String,
    val description: String?,
    val checksum: String?,
    val formDefJson: String = "{}",
    val isDeactivated: Int = 0,
    val formType: Int = TYPE_NORMAL,
    val poiIds: ArrayList<Long>? = null,
    val poiGroupIds: ArrayList<Long>? = null,
    val serverId: Long = id,
    val isInspection: Boolean = formType == TYPE_INSPECTION
) {
    /**
     * The constructor takes six fields, so the deactivation flag and both id lists are set on the
     * summary afterwards.
     */
    fun toFormSummary(): FormSummary {
        val summary = FormSummary(id, title, description, checksum, formDefJson, formType)
        summary.deactivated = isDeactivated
        summary.poiIds = poiIds
        summary.poiGroupIds = poiGroupIds
        return summary
    }

    companion object {
        /**
         * isInspection and serverId are defaults computed once at construction; copy() keeps their
         * old values unless they are passed, so changing formType through copy leaves isInspection
         * as it was.
         */
        const val TYPE_NORMAL = 0
        const val TYPE_INSPECTION = 1
    }
}
