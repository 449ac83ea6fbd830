/*
 * Fetches the red-flag alert list from the server as a callable that returns the list, or null
 * when the request fails. It keeps a checksum and the last list on the application object. When no
 * checksum is held, or an update is forced, it fetches the full list and saves the reply's
 * checksum. Otherwise it sends the checksum and reuses the cached list if the reply reports no
 * change. An auth-error reply throws Api.AuthErrorException, and I/O or JSON errors give null.
 */
package info.obvobex.startrackwebservices.http

import android.content.Context

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Alert

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

internal class AlertsListFetch(private val context: Context, private val api: Api, private val forceUpdate: Boolean) : () -> List<Alert>? {
    override fun invoke(): List<Alert>? {
        var json: JSONObject? = null
        var success = false
        var alerts: List<Alert>? = null
        val app = context.applicationContext as StartrackApp
        val url = "https://${api.server.url}/ajax/redflags.php"
        try {
            // A full fetch runs when no checksum has been stored yet or the caller forces one, so
            // the first call always takes this branch.
            if (app.currentMD5SUM == null || forceUpdate) {
                val response = api.okHttpGet(url)
                if (response != null) {
                    json = JSONObject(response)
                    success = json.optBoolean("success")
                    if (success) {
                        // A successful reply without a checksum keeps the old checksum, so the
                        // next call still sends it.
                        if (!json.isNull("md5sum")) {
                            app.currentMD5SUM = json.getString("md5sum")
                        }
                        alerts = Alert.getAlertList(json)
                    }
                }
            } else {
                val response = api.okHttpGet("$url?mdsum=${app.currentMD5SUM}")
                if (response != null) {
                    json = JSONObject(response)
                    success = json.optBoolean("success")
                    if (success) {
                        // On no change the previously cached list is returned unchanged, and it
                        // may be null if nothing was cached before.
                        alerts = if (json.optBoolean("noChange")) {
                            app.currentAlertList
                        } else {
                            Alert.getAlertList(json)
                        }
                    }
                }
            }
            // This check runs after either branch and even when success is false, so an auth-error
            // reply throws instead of returning null.
            if (json != null && json.optString("errorMsg").equals("auth error", ignoreCase = true)) {
                throw Api.AuthErrorException()
            }

            // The cached list is replaced only when the reply was successful, so it stays in step
            // with the stored checksum.
            if (success) {
                app.currentAlertList = alerts
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Any failed or unparseable reply returns null, never an empty list.
        return if (success) alerts else null
    }
}
