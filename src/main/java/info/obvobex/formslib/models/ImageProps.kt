/*
 * Holds an image's URI and optional file path and converts it to and from JSON with Gson;
 * parseArray accepts either a JSON array or a single object, and returns an empty list when
 * parsing fails.
 */
package info.obvobex.formslib.models

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ImageProps(
	@Suppress("CanBeVal")
	val uri:String,
	@Suppress("CanBeVal")
	val path:String?
) {
	fun toJson():String {
		return Gson().toJson(this)
	}

	companion object {
		fun fromJson(src:String):ImageProps? {
			// Blank input yields null, but malformed JSON still throws here, unlike parse.
			return if (src.isNotBlank())
				Gson().fromJson(src, ImageProps::class.java)
			else
				null
		}

		fun parse(gson: Gson, src:String): ImageProps? {
			return try {
				gson.fromJson(src, ImageProps::class.java)
			}
			catch(ex:Exception) {
				Log.w("ImageProps", "Failed to parse ImageProps src=$src")
				return null
			}
		}

		fun parseArray(gson: Gson, src:String): List<ImageProps> {
			// Input not starting with "[" is treated as one object, so "{...}" yields a one-item
			// list.
			return if (src.startsWith("[")) {
				try {
					val listType = object : TypeToken<List<ImageProps>>() {}.type
					gson.fromJson<List<ImageProps>>(src, listType)
				}
				catch(ex:Exception) {
					Log.w("ImageProps", "Failed to parse ImageProps array src=$src")
					emptyList()
				}
			} else if (src.isNotEmpty()) {
				val item = parse(gson, src)
				if (item == null) emptyList() else listOf(item)
			} else {
				Log.w("ImageProps", "Failed to parse ImageProps array, src is empty")
				emptyList()
			}
		}
	}
}
