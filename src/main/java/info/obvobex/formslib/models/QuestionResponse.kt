/*
 * Records one answer to a question, with its timing, type, repetition and photo info, and converts
 * it to and from an org.json JSONObject. Each set method returns the same instance, so calls can
 * be chained.
 */
package info.obvobex.formslib.models

import org.json.JSONException
import org.json.JSONObject

class QuestionResponse(
    val id: Int,
    var response: String? = null,
    var responseDisplay: String? = null,
    var duration: Long = 0L,
    var type: String = "textbox",
    var repetition: Int = 0,
    var photosInfo: String = ""
) {

    fun setResponseValue(value: String): QuestionResponse =
        this.also { response = value }

    fun setDuration(value: Long): QuestionResponse =
        this.also { duration = value }

    fun setResponseDisplay(value: String): QuestionResponse =
        this.also { responseDisplay = value }

    fun setType(value: String): QuestionResponse =
        this.also { type = value }

    fun setRepetition(value: Int): QuestionResponse =
        this.also { repetition = value }

    fun setPhotosInfo(value: String): QuestionResponse =
        this.also { photosInfo = value }

    /**
     * Putting a null response or responseDisplay removes that key, so it is left out of the
     * object.
     */
    @Throws(JSONException::class)
    fun toJsonObject(): JSONObject =
        JSONObject().put("id", id)
            .put("response", response)
            .put("responseDisplay", responseDisplay)
            .put("duration", duration)
            .put("type", type)
            .put("repetition", repetition)
            .put("photosInfo", photosInfo)

    companion object {
        // Only id is required and throws if absent. Missing strings read as empty rather than
        // null, and missing numbers read as 0. A missing type also reads as empty rather than
        // "textbox".
        @Throws(JSONException::class)
        fun fromJsonObject(json: JSONObject): QuestionResponse =
            QuestionResponse(
                json.getInt("id"),
                json.optString("response"),
                json.optString("responseDisplay"),
                json.optLong("duration"),
                json.optString("type"),
                json.optInt("repetition"),
                json.optString("photosInfo")
            )
    }
}
