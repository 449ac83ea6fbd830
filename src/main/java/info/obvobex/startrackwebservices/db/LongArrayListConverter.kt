/*
 * Room type converter that stores a Long list as one comma-joined text column and splits it back
 * into a list.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.TypeConverter

class LongArrayListConverter {
    @TypeConverter
    fun toLongArrayList(value: String?): ArrayList<Long> {
        // Null and the empty string written for a null list both read back as an empty list.
        if (value == null || value.isBlank()) {
            return ArrayList()
        }
        // Any non-numeric piece, such as the empty piece after a trailing comma, makes toLong
        // throw NumberFormatException.
        return value.split(",").mapTo(ArrayList()) { it.toLong() }
    }

    @TypeConverter
    fun toString(value: ArrayList<Long>?): String {
        if(value == null){
            return ""
        }
        return value.joinToString(",")
    }
}
