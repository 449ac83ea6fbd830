/*
 * Room converters that store a LatestLocation as a Gson JSON string, mapping null to null in both
 * directions so the column can stay empty.
 */
package info.obvobex.lib.jobs.db

import androidx.room.TypeConverter

import com.google.gson.Gson

import info.obvobex.lib.jobs.models.LatestLocation

internal class JobLatestLocationConverter {
    @TypeConverter
    fun stringToLatestLocation(value: String?): LatestLocation? = if (value != null) Gson().fromJson(value, LatestLocation::class.java) else null

    @TypeConverter
    fun latestLocationToString(latestLocation: LatestLocation?): String? = if (latestLocation != null) Gson().toJson(latestLocation) else null
}
