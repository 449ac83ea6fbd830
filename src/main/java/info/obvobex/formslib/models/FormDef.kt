/*
 * Describes a form with its questions and its linked poi and poi group ids, and turns server JSON
 * into such forms. fromJson checks the response envelope with org.json, generateForms walks the
 * envelope's data array, and generateForm maps each element onto FormDef with Gson. Gson fills
 * poiIds and poiGroupIds from the poi_ids and poi_group_ids keys.
 */
package info.obvobex.formslib.models

import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Parcelize
class FormDef(
    var id: Long,
    var title: String,
    val notes: String?,
    var checksum: String? = "",
    val questions: List<QuestionDef> = emptyList(),
    @SerializedName("poi_ids") var poiIds: ArrayList<Long>? = arrayListOf(),
    @SerializedName("poi_group_ids") var poiGroupIds: ArrayList<Long>? = arrayListOf()
): Parcelable {

    override fun toString(): String {
        return "$id $title"
    }

    companion object {

        /**
         * Returns parsed forms only when the envelope has success true and a non-null data array;
         * optBoolean treats a missing flag as false. Otherwise it returns null, and it also
         * returns null when the text is malformed or data is not an array.
         */
        fun fromJson(result: String): ArrayList<FormDef>? {
            return try {
                val o = JSONObject(result)
                if(o.optBoolean("success") && !o.isNull("data") ) {
                    val child = o.getJSONArray("data")
                    generateForms(child)
                } else {
                    if (!o.isNull("errorMsg")) {
                        val errorMsg = o.getString("errorMsg")

                        errorMsg.contains("auth error")
                    }
                    null
                }
            } catch (je: JSONException) {
                je.printStackTrace()
                null
            }
        }

        /**
         * Any Gson parse failure is logged and mapped to null, so callers treat null as an
         * unusable form.
         */
        fun generateForm(surveyJsonStr: String): FormDef? {
            try {
                val gson = Gson()
                val form = gson.fromJson(surveyJsonStr, FormDef::class.java)
                return form;
            } catch (je: JSONException) {
                je.printStackTrace()
                return null
            } catch (jpe: JsonParseException) {
                jpe.printStackTrace()
                return null
            }

        }

        /**
         * Each element is reserialized and parsed on its own. Elements that fail to parse are
         * skipped, so three entries with one bad form yield two forms, while a non-object element
         * aborts the whole call with null.
         */
        private fun generateForms(dataList: JSONArray): ArrayList<FormDef>? {
            try {
                val forms = ArrayList<FormDef>(dataList.length())
                val formData = ArrayList<String>(dataList.length())
                for (i in 0 until dataList.length()) {
                    val o = dataList.getJSONObject(i)
                    val jstr = o.toString()
                    val form = generateForm(jstr)
                    if (form != null) {
                        forms.add(form)
                        formData.add(o.toString())
                    }
                }
                return forms
            } catch (je: JSONException) {
                je.printStackTrace()
                return null
            }
        }
    }
}
