package info.obvobex.lib.pois.models

import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * a pseudo data class representing items in a custom
 * json schema
 *
 * @property rawType type (string)
 * @property maxLength maximum length(for strings)
 * @property maximum maximum value for numbers
 */
@Parcelize
class PoiJsonSchemaItem(@SerializedName("type") private val rawType: String,
                        val maxLength: Int?,
                        val maximum: Long?,
                        val enum: List<String>?) : Parcelable {

    /**
     * Lowercased with the device's default locale, so the same raw type can give different strings
     * under different locales.
     */
    val type: String
        get() = rawType.toLowerCase(Locale.getDefault())

    companion object {

        fun fromJson(gson: Gson, jsonString: String) : PoiJsonSchemaItem? {
            return gson.fromJson(jsonString, PoiJsonSchemaItem::class.java)
        }


        /**
         * builds a schema representation from JSON
         * @param gson a reference to a GSON object
         * @param jsonObject the schema JSON object
         * @return a map of property schemas
         */
        fun mapFromJson(gson: Gson, jsonObject: JSONObject) : Map<String, PoiJsonSchemaItem> {
            // LinkedHashMap keeps the keys in the order the JSONObject yields them.
            val ret = LinkedHashMap<String, PoiJsonSchemaItem>()
            // A JSONException ends the loop; entries added before it are still returned.
            try {
                for (key in jsonObject.keys()) {
                    val item = fromJson(gson, jsonObject[key].toString())
                    // Items Gson maps to null are left out.
                    if (item != null)
                        ret[key] = item
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return ret
        }

    }


}
