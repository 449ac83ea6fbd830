/*
 * Room type converters that store String and Long id lists as comma-separated text, and question
 * definition lists as JSON through Gson.
 */
package info.obvobex.lib.jobs.db

import androidx.room.TypeConverter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import info.obvobex.formslib.models.QuestionDef

internal class FormIdsConverter {
    /**
     * The regex trims spaces around commas, so text written with joinToString's ", " separator
     * reads back correctly. Empty pieces are dropped, so null or empty text gives an empty list.
     */
    @TypeConverter
    fun stringToStringList(value: String?): List<String> = value?.split("\\s*,\\s*".toRegex())?.filter { it.isNotEmpty() } ?: listOf()

    @TypeConverter
    fun stringListToString(formIds: List<String>?): String = formIds?.joinToString() ?: ""

    /**
     * Any piece that is not a number makes toLong throw NumberFormatException.
     */
    @TypeConverter
    fun stringToFormIdsList(value: String?): List<Long> = value?.split("\\s*,\\s*".toRegex())?.filter { it.isNotEmpty() }?.map { it.toLong() } ?: listOf()

    @TypeConverter
    fun formIdsListToString(formIds: List<Long>?): String = formIds?.joinToString() ?: ""

    @TypeConverter
    fun stringToQuestionDefArray(value: String): List<QuestionDef> {
        val type = object : TypeToken<List<QuestionDef>>() {}.type
        return Gson().fromJson(value, type)
    }

    @TypeConverter
    fun questionDefListToString(questions: List<QuestionDef>): String = Gson().toJson(questions)
}
