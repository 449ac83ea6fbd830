/*
 * Converts between a JSON string column and a list of ItemEntity for Room, using Gson. Reading
 * never returns null, since a null or unparsable string yields an empty list.
 */
package info.obvobex.startrackwebservices.db.converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import info.obvobex.startrackwebservices.db.ItemEntity
import timber.log.Timber

/**
 * Type converter for JSON List<[ItemEntity]> to JSON string and vice-versa.
 * Uses [Gson] to parse JSON.
 */
class ItemsConverter {

    @TypeConverter
    fun stringToListItem(value: String?): List<ItemEntity> {
        return if (value != null) {
            try {
                val listType = object : TypeToken<List<ItemEntity>>() {}.type
                Gson().fromJson<List<ItemEntity>>(value, listType)
            } catch (e: Exception) {
                // A malformed value is logged and read as an empty list instead of being thrown.
                Timber.e("Failed to parse Job's List<ItemEntity> from value=$value")
                emptyList()
            }
        } else {
            emptyList()
        }
    }

    @TypeConverter
    fun listItemToString(items: List<ItemEntity>?): String? {
        return if (items != null) {
            Gson().toJson(items)
        } else {
            null
        }
    }
}
