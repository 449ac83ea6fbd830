/*
 * Room converters that store a Joda LocalDate as yyyy-MM-dd text, the ISO form that
 * LocalDate.parse reads back; null stays null in both directions.
 */
package info.obvobex.lib.jobs.db

import androidx.room.TypeConverter

import org.joda.time.LocalDate

internal class LocalDateConverter {
    @TypeConverter
    fun toLocalDate(dateString: String?): LocalDate? {
        return if (dateString != null) LocalDate.parse(dateString) else null
    }

    @TypeConverter
    fun toDateString(date: LocalDate?): String? {
        return date?.toString("yyyy-MM-dd")
    }
}
