package info.obvobex.lib.jobs.models

import android.os.Parcelable
import com.google.gson.Gson
import kotlinx.parcelize.Parcelize
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Represents an entry in a JSON schema describing a custom field.
 *
 * @property type The supported type of data to be stored as a custom field, returned in lower case by [getType].
 * @property maxLength Max length of the field's value
 * @property maximum Max value of the field
 * @property enum Limits the entry to one of the values listed
 */
@Parcelize
data class JobJsonSchemaItem(
  private val type: String,
  val maxLength: Int?,
  val maximum: Long?,
  val enum: List<String>?,
) : Parcelable {

  /**
   * Lowercased with the device's default locale, so callers should compare against lower-case type
   * names.
   */
  fun getType() = type.lowercase(Locale.getDefault())

  companion object {
    // Returns null when the JSON text is empty or the literal null.
    fun fromJson(gson: Gson, jsonString: String): JobJsonSchemaItem? {
      return gson.fromJson(jsonString, JobJsonSchemaItem::class.java)
    }

    fun mapFromJson(gson: Gson, jsonObject: JSONObject): Map<String, JobJsonSchemaItem> {
      // Insertion-ordered so the result keeps the key order of the schema object. Entries that
      // parse to null are skipped; on a JSONException the entries read so far are returned.
      val map = linkedMapOf<String, JobJsonSchemaItem>()
      try {
        jsonObject.keys().forEach { key ->
          fromJson(gson, jsonObject[key].toString())?.let {
            map[key] = it
          }
        }
      } catch (exception: JSONException) {
        exception.printStackTrace()
      }
      return map
    }
  }
}
