/*
 * Sends one text message to several cellphones through a single HTTP GET on the IO dispatcher. It
 * returns true when the client gives back a response, and false on an IOException.
 */
package info.obvobex.startrackwebservices.message

import android.util.Log
import info.obvobex.startrackwebservices.http.HttpClient
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MessageRepository(val httpClient: HttpClient) {

    suspend fun sendMessage(cellphoneIds: List<String>, message: String): Boolean {
        return withContext(Dispatchers.IO) {
            // Both require checks throw IllegalArgumentException, which the IOException handler
            // below does not catch, so it reaches the caller.
            require(cellphoneIds.isNotEmpty()) { "cellphoneIds is empty" }
            require(message.length <= 160) { "message is longer than 160 chars" }
            try {
                // The ids are joined with commas without encoding, and only the message is
                // URL-encoded as UTF-8.
                val response = httpClient.okHttpGetPath("/ajax/sms.php?cmd=send" +
                        "&cellphone_ids=${cellphoneIds.joinToString(",")}" +
                        "&message=${URLEncoder.encode(message, "UTF-8")}"
                )
                // Any non-null response counts as sent, and its content is not examined.
                response != null
            } catch (ex: IOException) {
                Log.e("MessageRepository", "Failed to send message", ex)
                false
            }
        }
    }
}
