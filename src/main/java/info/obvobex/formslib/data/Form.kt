package info.obvobex.formslib.data

import com.google.gson.annotations.SerializedName
import info.obvobex.formslib.models.FormSummary

/**
 * Data class which represents a Form available for fill out
 *
 * [deactivated] whether a form is deactivated or not
 * [type] the type of form
 * [poiIds] the list of IDs of the POIs this form can be used with
 * [poiGroupIds] the list of IDs of the POI groups this form can be used with
 */
internal data class Form(val id: Long,
                         val title: String,
                         val description: String?,
                         val checksum: String?,
                         val json: String = "{}",
                         val deactivated: Int = 0,
                         @SerializedName("form_type") val type: Int = TYPE_NORMAL,
                         @SerializedName("poi_ids") val poiIds: ArrayList<Long>? = null,
                         @SerializedName("poi_group_ids") val poiGroupIds: ArrayList<Long>? = null) {

    /**
     * Creates a form from a form summary
     */
    constructor(formSummary: FormSummary): this(formSummary.serverID, formSummary.title, formSummary.description, formSummary.checksum, formSummary.formDefJson ?: "{}",
            formSummary.deactivated, formSummary.formType, formSummary.poiIds, formSummary.poiGroupIds)

    /**
     * Values for type, which is read from "form_type" and defaults to TYPE_NORMAL.
     */
    companion object {
        /** A normal form */
        const val TYPE_NORMAL = 0
        /** A form for work inspection */
        const val TYPE_INSPECTION = 1
    }

    /**
     * Converts this data object to a [FormSummary]
     */
    fun toFormSummary(): FormSummary {
        // Only these six values go through the FormSummary constructor, so the remaining fields
        // must be set afterwards or they are lost when converting to a summary and back.
        val summary = FormSummary(
            id, title, description, checksum, json, type
        )
        // Kept as an Int flag, matching the constructor that builds a Form from a FormSummary.
        summary.deactivated = deactivated
        // The same list instances are assigned, so later changes to them show in both objects.
        summary.poiIds = poiIds
        summary.poiGroupIds = poiGroupIds
        
        return summary
    }
}
