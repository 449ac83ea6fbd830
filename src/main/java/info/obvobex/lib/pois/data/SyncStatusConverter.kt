/*
 * Maps SyncStatus to and from its stored integer for Room.
 */
package info.obvobex.lib.pois.data

import androidx.room.TypeConverter

class SyncStatusConverter {
    @TypeConverter
    fun fromInt(value: Int?): SyncStatus {
        // Null matches UNKNOWN inside the loop; an unmatched value such as 5 also falls through to
        // UNKNOWN.
        for (status in SyncStatus.values()) {
            if (status.value == value) return status
        }
        return SyncStatus.UNKNOWN
    }

    @TypeConverter
    fun toInt(status: SyncStatus): Int? {
        return status.value
    }
}
