/*
 * Gson adapter for nullable Long fields that accepts a JSON number, a string or null; strings that
 * are not whole numbers read as null instead of failing.
 */
package info.obvobex.apirepository.model

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class EmptyStringToLongTypeAdapter : TypeAdapter<Long?>() {

    override fun write(jsonWriter: JsonWriter, value: Long?) {
        if (value == null) {
            jsonWriter.nullValue()
        } else {
            jsonWriter.value(value)
        }
    }

    override fun read(jsonReader: JsonReader): Long? {
        return when (jsonReader.peek()) {
            JsonToken.NULL -> {
                jsonReader.nextNull()
                null
            }
            JsonToken.STRING -> {
                val stringValue = jsonReader.nextString()
                // toLongOrNull gives null for text like "abc" or "1.5", so "42" reads as 42 and
                // bad text never throws.
                stringValue.toLongOrNull()
            }
            JsonToken.NUMBER -> {
                jsonReader.nextLong()
            }
            else -> throw IllegalStateException("Unexpected token: ${jsonReader.peek()}")
        }
    }
}
