/*
 * Lets Gson read a field that the server sends either as a number or as false. False and null both
 * become a null Long, and writing turns null back into false.
 */
package info.obvobex.startrackwebservices.http.converters

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads a number as Long; the server sends false (or null) where there is none, read as null.
 */
class FalseToNullAdapter : TypeAdapter<Long?>() {
    override fun write(out: JsonWriter, value: Long?) {
        if (value == null) out.value(false) else out.value(value)
    }

    override fun read(reader: JsonReader): Long? {
        // Only the token kind is checked, so true is read as null just like false.
        return when (reader.peek()) {
            JsonToken.BOOLEAN -> {
                reader.nextBoolean()
                null
            }
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            else -> reader.nextLong()
        }
    }
}
