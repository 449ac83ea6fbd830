/*
 * Holds a fleet and reads fleets from a JSON object whose keys are fleet ids.
 */
package info.obvobex.startrackwebservices.models

import org.json.JSONObject

class Fleet(
    val id: Int,
    val name: String,
    private val color: String
) {
    /**
     * Only the exact string "#666" is replaced, so "#666666" is returned as is; toString still
     * shows the stored value.
     */
    fun getColor(): String = if (color == "#666") "#060606" else color

    override fun toString(): String {
        return "[id=$id, name=$name, color=$color]"
    }

    companion object {
        /**
         * Reads fleets keyed by id, each with "name" and "color".
         */
        fun getFleets(json: JSONObject): List<Fleet> =
            json.keys().asSequence().map { id ->
                val fleet = json.getJSONObject(id)
                // A key that is not a number makes toInt throw, and a missing name or color makes
                // getString throw.
                Fleet(id.toInt(), fleet.getString("name"), fleet.getString("color"))
            }.toList()
    }
}
