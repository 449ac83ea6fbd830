/*
 * Turns a JSON error body into readable text. Each entry of its errors list becomes "error:\nname
 * -> value", and entries are separated by a blank line. A null or empty body gives an empty
 * string. A body that Gson cannot parse is logged and returned unchanged.
 */
package info.obvobex.startrackwebservices.http

import com.google.gson.Gson
import timber.log.Timber

class ErrorMessageParser(val gson: Gson) {
    fun parseJsonError(url: String, message: String?): String? {
        return if (message.isNullOrEmpty()) {
            ""
        } else {
            try {
                val response = gson.fromJson(message, ErrorResponse::class.java)
                val builder = StringBuilder()
                // A parsed body without an errors list yields an empty string.
                response.errors?.forEach {
                    if (builder.isNotEmpty()) {
                        builder.append("\n\n")
                    }
                    builder.append(it.error)
                    builder.append(":\n")
                    builder.append(it.name)
                    builder.append(" -> ")
                    builder.append(it.value)
                }
                builder.toString()
            } catch (e: Exception) {
                Timber.e(e, "Failed to parse error message url=$url message=$message")
                message
            }
        }
    }
}
