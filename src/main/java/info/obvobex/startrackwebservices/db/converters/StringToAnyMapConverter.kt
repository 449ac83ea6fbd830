package info.obvobex.startrackwebservices.db.converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Type converter for JSON Map<String, Any> to JSON string and vice-versa.
 * Uses [Gson] to parse JSON.
 */
class StringToAnyMapConverter {
    @TypeConverter
    fun fromString(value: String?): Map<String, Any> {
        // Null reads as an empty map; malformed JSON is not caught here and throws from Gson.
        return if (value == null) emptyMap() else {
            val mapType = object : TypeToken<Map<String, Any>>() {}.type
            Gson().fromJson<Map<String, Any>>(value, mapType)
        }
    }

    @TypeConverter
    fun fromStringMap(map: Map<String, Any>?): String {
        // Null is stored as "{}", so reading it back gives an empty map, not null.
        return if (map == null) "{}" else {
            Gson().toJson(map)
        }
    }
}
