/*
 * Builds picture locators from JSON: fromJson reads id, question_id and an optional repetition,
 * and fromJsonArray stamps each locator with the response's name and timestamp and indexes it by
 * question_id.
 */
package info.obvobex.formslib.models

import androidx.collection.LongSparseArray
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class PictureResponseLocator (
	var pid:String = "",
	var question_id:Long = 0L,
	var index:Int = 0,
	var repetition:Int? = null,
	var uri:String? = null,
	var path:String? = null,
	var dbID:Long = -1L
) : CompletedItem {
	var name:String? = null
	var timestamp:Long = 0L

	companion object {
		fun fromJsonArray(tuple:FormResponseDAO, json: JSONArray?):LongSparseArray<PictureResponseLocator> {
			val pictures = LongSparseArray<PictureResponseLocator>()
			if (json != null) {
				for (i in 0 until json.length()) {
					val piece = fromJson(json.getJSONObject(i))
					if (piece != null) {
						piece.name = tuple.name
						piece.timestamp = tuple.timestamp
						// A later entry with the same question_id replaces an earlier one.
						pictures.put(piece.question_id, piece)
					}
				}
			}
			return pictures
		}

		fun fromJson(json: JSONObject?):PictureResponseLocator? {
			val loc = PictureResponseLocator()
			if (json != null) {
				// A missing id or question_id throws JSONException.
				loc.pid = json.getString("id")
				loc.question_id = json.getLong("question_id")
				// A null or non-integer repetition leaves repetition null.
				if (!json.isNull("repetition")) {
					try {
						loc.repetition = json.getInt("repetition")
					}
					catch (_: JSONException) {
					}
				}
				return loc
			}
			else
				return null
		}
	}
}
