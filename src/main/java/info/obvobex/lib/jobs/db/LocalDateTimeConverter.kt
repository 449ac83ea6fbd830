/*
 * Room converters that store a Joda LocalDateTime as a Long epoch through the toEpoch and
 * epochToLocalDateTime extensions, with null passed through unchanged.
 */
package info.obvobex.lib.jobs.db

import androidx.room.TypeConverter

import info.obvobex.lib.jobs.models.epochToLocalDateTime
import info.obvobex.lib.jobs.models.toEpoch

import org.joda.time.LocalDateTime

internal class LocalDateTimeConverter {
    @TypeConverter
    fun toLocalDate(epoch: Long?): LocalDateTime? = epoch?.epochToLocalDateTime()

    @TypeConverter
    fun toEpoch(date: LocalDateTime?): Long? = date?.toEpoch()
}
