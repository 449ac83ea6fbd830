/*
 * Turns a server's JSON reply into FormSummary objects, using org.json for the envelope and Gson
 * for each form. fromResponse checks the success flag and hands the "data" array to fromData,
 * which re-serializes each element and passes it to fromFormString for Gson mapping. A form whose
 * text holds a quoted "questions" also keeps its raw JSON. Failures are logged and end in an empty
 * list or a skipped form, so bad JSON never reaches the caller as an exception.
 */
package info.obvobex.formslib.models

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Gson fills these from the JSON keys, with "id" going to serverID and "form_type" to formType.
 * fromFormString fills formDefJson when the form carries questions.
 */
data class FormSummary(
    @SerializedName("id") val serverID: Long,
    val title: String,
    val description: String?,
    val checksum: String?,
    val formDefJson: String? = null,
    @SerializedName("form_type") val formType: Int = 0

) {
    @SerializedName("poi_ids")
    var poiIds: ArrayList<Long>? = null

    @SerializedName("poi_group_ids")
    var poiGroupIds: ArrayList<Long>? = null

    var deactivated: Int = 0

    companion object {

        private const val LOG_TAG = "FormSummary"

        /**
         * List of forms parsed from a server response
         */
        fun fromResponse(jsonStr: String): ArrayList<FormSummary> {
            // Stays empty unless the envelope holds a usable data array, so an error reply, a
            // missing array or malformed text all return an empty list.
            var forms = ArrayList<FormSummary>()
            try {
                val jsonData = JSONObject(jsonStr)
                // optBoolean gives false for a missing flag, so a reply without "success" is
                // treated as failed even when data is present.
                if (!jsonData.optBoolean("success") || jsonData.isNull("data")) {
                    val error = jsonData.optString("errorMsg", "")
                    if (error.contains("auth error")) {
                        Log.w(LOG_TAG, "Form response auth error")
                    } else {
                        Log.e(
                            LOG_TAG,
                            "Form response error: ${jsonData.optString("errorMsg", "")}"
                        )
                    }
                } else {
                    // getJSONArray throws if "data" is not an array, which lands in the catch
                    // below.
                    val jsonArray = jsonData.getJSONArray("data")
                    forms = fromData(jsonArray)
                }
            } catch (jsonException: JSONException) {
                Log.e(
                    LOG_TAG,
                    "Failed to parse forms response",
                    jsonException
                )
            }
            return forms
        }

        fun fromData(array: JSONArray): ArrayList<FormSummary> {
            var formSummaries: ArrayList<FormSummary>
            try {
                formSummaries = ArrayList<FormSummary>(array.length())
                for (i in 0 until array.length()) {
                    // A non-object element throws here, and the catch then discards every form
                    // collected so far instead of returning a partial list.
                    val jsonObject = array.getJSONObject(i)
                    // Elements Gson cannot map come back null and are skipped, so the result may
                    // be shorter than the array.
                    fromFormString(jsonObject.toString())?.let {
                        formSummaries.add(it)
                    }
                }
            } catch (jsonException: JSONException) {
                Log.e(
                    LOG_TAG,
                    "Failed to parse forms array $array",
                    jsonException
                )
                formSummaries = ArrayList()
            }
            return formSummaries
        }

        private fun fromFormString(surveyJsonStr: String): FormSummary? {
            var formSummary: FormSummary? = null
            try {
                val gson = Gson()
                // Malformed text raises JsonParseException, which leaves formSummary null for
                // fromData to skip.
                formSummary = gson.fromJson(surveyJsonStr, FormSummary::class.java)
                // A full form definition keeps its raw JSON
                if (surveyJsonStr.contains("\"questions\"")) {
                    formSummary = formSummary.copy(
                        formDefJson = surveyJsonStr
                    )
                }
            } catch (jsonParseException: JsonParseException) {
                Log.e(
                    LOG_TAG,
                    "Failed to parse form $surveyJsonStr",
                    jsonParseException
                )
            }

            return formSummary
        }

    }
}
