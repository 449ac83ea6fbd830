/*
 * Posts a vehicle's insurance expiration date to the server's vehicle update command, as a
 * callable that returns whether the reply reported success. I/O and JSON errors are logged and
 * give false.
 */
package info.obvobex.startrackwebservices.http

import android.content.ContentValues

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

internal class InsuranceExpirationUpdate(
        private val vehId: Long,
        private val dateStr: String?,
        private val api: Api
) : () -> Boolean {
    override fun invoke(): Boolean {
        var success = false
        val vals = ContentValues(2)
        vals.put("id", vehId)
        // When dateStr is null, the key is stored with a null value.
        vals.put("insurance_expiration", dateStr)
        val url = "https://${api.server.url}/ajax/vehicles.php?cmd=update"
        try {
            val response = api.okHttpPost(url, vals)
            val json = JSONObject(response)
            success = json.optBoolean("success")
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return success
    }
}
