/*
 * Gson adapter for a nullable flat map field: a JSON object becomes a map of string, number,
 * boolean or null values, a string or null token becomes null, and any other token throws. read
 * peeks the first token and hands objects to readMap, which walks one level of name-value pairs,
 * so a nested object or array throws IllegalStateException. write emits the map as a single object
 * and writes null for any value type it does not handle.
 */
package info.obvobex.apirepository.model

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class EmptyStringToMapTypeAdapter : TypeAdapter<Map<String, Any?>?>() {

    override fun write(jsonWriter: JsonWriter, map: Map<String, Any?>?) {
        if (map == null) {
            jsonWriter.nullValue()
        } else {
            jsonWriter.beginObject()
            map.forEach { (key, value) ->
                jsonWriter.name(key)
                // Float and Int are cast to Number so JsonWriter's Number overload writes them.
                when (value) {
                    is Double -> jsonWriter.value(value)
                    is Float -> jsonWriter.value(value as Number)
                    is Long -> jsonWriter.value(value)
                    is Int -> jsonWriter.value(value as Number)
                    is Boolean -> jsonWriter.value(value)
                    is String -> jsonWriter.value(value)
                    else -> jsonWriter.nullValue() // Nulls and unsupported types are written as null
                }
            }
            jsonWriter.endObject()
        }
    }

    override fun read(jsonReader: JsonReader): Map<String, Any?>? {
        return when (jsonReader.peek()) {
            JsonToken.NULL -> {
                jsonReader.nextNull()
                null
            }
            JsonToken.STRING -> {
                jsonReader.nextString()
                null // A string value means no map
            }
            JsonToken.BEGIN_OBJECT -> {
                readMap(jsonReader)
            }
            else -> throw IllegalStateException("Unexpected token: ${jsonReader.peek()}")
        }
    }

    private fun readMap(jsonReader: JsonReader): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        jsonReader.beginObject()
        // Each pass must consume exactly one name and one value, or the next peek would be out of
        // step.
        while (jsonReader.peek() != JsonToken.END_OBJECT) {
            val key = jsonReader.nextName()
            val value: Any? = when (jsonReader.peek()) {
                JsonToken.STRING -> jsonReader.nextString()
                // Prefer a whole number, fall back to a decimal, otherwise null
                JsonToken.NUMBER -> try {
                    jsonReader.nextLong()
                } catch (e: NumberFormatException) {
                    try {
                        // Reached for values like 2.5 or integers beyond Long range; the failed
                        // nextLong leaves the token unconsumed, so this reads it as a Double.
                        jsonReader.nextDouble()
                    } catch (e: NumberFormatException) {
                        null
                    }
                }
                JsonToken.BOOLEAN -> jsonReader.nextBoolean()
                // nextNull returns Unit, so the token is consumed and null is stored
                // explicitly.
                JsonToken.NULL -> { jsonReader.nextNull(); null } // Stores null as the value
                else -> throw IllegalStateException("Unexpected token: ${jsonReader.peek()}")
            }
            map[key] = value
        }
        jsonReader.endObject()
        return map
    }
}
