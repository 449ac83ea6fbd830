/*
 * Acts as a string callback that stores each value under one schema entry's key in the activity's
 * custom fields, replacing any earlier value.
 */
package info.obvobex.startrackwebservices

import info.obvobex.lib.pois.models.PoiJsonSchemaItem

internal class CustomFieldUpdater(
    private val activity: CreateReferencePointActivity,
    private val entry: Map.Entry<String, PoiJsonSchemaItem>
) : (String) -> Unit {
    override fun invoke(value: String) {
        activity.customFields[entry.key] = value
    }
}
