/*
 * Room type converters for the app database. Each pair turns one column value into a model type
 * and back, most of them by delegating to a converter object from the jobs library or from this
 * package, while BigDecimal is handled inline. Dates are kept as strings, date-times as epoch
 * numbers, and lists, locations and maps as strings.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.TypeConverter
import info.obvobex.lib.jobs.db.FormIdsConverter
import info.obvobex.lib.jobs.db.JobLatestLocationConverter
import info.obvobex.lib.jobs.db.LocalDateConverter
import info.obvobex.lib.jobs.db.LocalDateTimeConverter
import info.obvobex.lib.jobs.models.LatestLocation
import info.obvobex.startrackwebservices.db.converters.ItemsConverter
import info.obvobex.startrackwebservices.db.converters.StringToAnyMapConverter
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import java.math.BigDecimal

/**
 * The database's column conversions, one per type, made by the converters of the jobs library
 * and of this package.
 */
@JvmSuppressWildcards
class Converters {
    /**
     * Each helper is built once per Converters instance and reused by every conversion call.
     */
    private val localDate = LocalDateConverter()
    private val localDateTime = LocalDateTimeConverter()
    private val ids = FormIdsConverter()
    private val latestLocation = JobLatestLocationConverter()
    private val items = ItemsConverter()
    private val anyMap = StringToAnyMapConverter()

    @TypeConverter
    fun toLocalDate(value: String?): LocalDate? = localDate.toLocalDate(value)

    @TypeConverter
    fun fromLocalDate(date: LocalDate?): String? = localDate.toDateString(date)

    /**
     * Date-times go to the column as a Long epoch value rather than as text.
     */
    @TypeConverter
    fun toLocalDateTime(epoch: Long?): LocalDateTime? = localDateTime.toLocalDate(epoch)

    @TypeConverter
    fun fromLocalDateTime(date: LocalDateTime?): Long? = localDateTime.toEpoch(date)

    @TypeConverter
    fun toLongList(value: String?): List<Long> = ids.stringToFormIdsList(value)

    @TypeConverter
    fun fromLongList(value: List<Long>?): String = ids.formIdsListToString(value)

    @TypeConverter
    fun toLatestLocation(value: String?): LatestLocation? = latestLocation.stringToLatestLocation(value)

    @TypeConverter
    fun fromLatestLocation(value: LatestLocation?): String? = latestLocation.latestLocationToString(value)

    @TypeConverter
    fun toItems(value: String?): List<ItemEntity> = items.stringToListItem(value)

    @TypeConverter
    fun fromItems(value: List<ItemEntity>?): String? = items.listItemToString(value)

    @TypeConverter
    fun toAnyMap(value: String?): Map<String, Any> = anyMap.fromString(value)

    @TypeConverter
    fun fromAnyMap(value: Map<String, Any>?): String = anyMap.fromStringMap(value)

    /**
     * Null stays null; a string that is not a decimal number makes the BigDecimal constructor
     * throw NumberFormatException.
     */
    @TypeConverter
    fun toBigDecimal(value: String?): BigDecimal? = value?.let { BigDecimal(it) }

    /**
     * toPlainString never uses exponent form, so a value such as 1E+3 is stored as "1000" and
     * reads back through the constructor above.
     */
    @TypeConverter
    fun fromBigDecimal(value: BigDecimal?): String? = value?.toPlainString()
}
