/*
 * Callback that stores each string it receives in the shared map under the schema entry's key,
 * overwriting any earlier value.
 */
package info.obvobex.startrackwebservices

import info.obvobex.lib.pois.models.PoiJsonSchemaItem

internal class CustomFieldSetter(
    private val newCustomFields: HashMap<String, String>,
    private val entry: Map.Entry<String, PoiJsonSchemaItem>
) : (String) -> Unit {

    override fun invoke(string: String) {
        newCustomFields[entry.key] = string
    }

}
