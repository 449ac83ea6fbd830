/*
 * Adds poi_id to a form-responses JSON string: inside its location object if there is one,
 * otherwise at the top level. A poiId of -1, or input that is not valid JSON, returns the string
 * unchanged.
 */
@file:JvmName("FormsListViewModelKt")

package info.obvobex.startrackwebservices.forms

import org.json.JSONException
import org.json.JSONObject

fun String.addPoiIdToResponse(poiId: Long): String {
    if (poiId != -1L) {
        try {
            val information = JSONObject(this)
            return if (information.has("location")) {
                val jsonObject = information.getJSONObject("location")
                jsonObject.put("poi_id", poiId)
                information.put("location", jsonObject).toString()
            } else {
                JSONObject(this).put("poi_id", poiId).toString()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
    return this
}
