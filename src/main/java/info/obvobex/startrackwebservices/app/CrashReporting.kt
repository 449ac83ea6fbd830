/*
 * Wraps Bugsnag behind one global object. init starts the client, setUserId tags later reports
 * with the user's identity, and log sends handled exceptions. The breadcrumb, request, response
 * and SessionReporting callbacks record a trail of events that is attached to later reports. Every
 * method checks disableLogging first and returns at once when it is true, so setting it before
 * init keeps Bugsnag from ever starting.
 */
package info.obvobex.startrackwebservices.app

import android.content.Context
import android.util.Log
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import info.obvobex.startrackwebservices.http.SessionReporting
import okhttp3.Cookie
import okhttp3.HttpUrl

object CrashReporting : SessionReporting {

    /**
     * Global switch read by every method. Setting it after init stops further calls but leaves an
     * already started client running.
     */
    var disableLogging = false

    fun init(applicationContext: Context, apiKey: String) {
        if (disableLogging) {
            return
        }
        Bugsnag.start(applicationContext, apiKey)
    }

    fun setUserId(serverName: String?,
                  clientId: String?,
                  userName: String?,
                  userFullName: String?,
                  userId: Long?) {
        if (disableLogging) {
            return
        }
        // A client id of the literal "0" is treated the same as a missing one. In that case,
        // nothing is sent to Bugsnag and only logcat gets a verbose line.
        if (userName.isNullOrEmpty() || clientId.isNullOrEmpty() || clientId == "0") {
            Log.v("Bugsnag", "UserName or clientId is not available, skipping... " +
                    "userName=$userName clientId=$clientId")
            return
        }
        if (serverName.isNullOrEmpty()) {
            Log.v("Bugsnag", "Missing server data, skipping... " +
                    "serverName=$serverName ")
            return
        }
        // Linking logs to Bugsnag user.
        Bugsnag.setUser("$serverName-$clientId-$userName", userName, userFullName)
        Bugsnag.addMetadata("user", "server", serverName)
        Bugsnag.addMetadata("user", "clientId", clientId)
        // userId may be null here, because only the name, client id and server are checked above.
        Bugsnag.addMetadata("user", "uid", userId)
        Bugsnag.addMetadata("user", "login", userName)
        Log.v("Bugsnag", "User linked!")

    }

    fun log(exception: Throwable) {
        if (disableLogging) {
            return
        }
        Bugsnag.notify(exception)
    }

    fun breadcrumb(message: String) {
        if (disableLogging) {
            return
        }
        Bugsnag.leaveBreadcrumb(message)
    }

    override fun loadSessionCookie(url: HttpUrl, cookies: List<Cookie>) {
        if (disableLogging) {
            return
        }
        // Cookie values pass through maskHalf, so the breadcrumb keeps only the first half of each
        // value. Cookies are added after "url", so a cookie named "url" replaces that entry. Among
        // cookies with the same name, the last one wins.
        Bugsnag.leaveBreadcrumb("PHPSESSID-LOAD", mutableMapOf<String, Any>("url" to url.toString()).apply {
            putAll(cookies
                    .map { it.name() to it.value().maskHalf() }
                    .toMap())
        }, BreadcrumbType.REQUEST)
    }

    override fun saveSessionCookie(url: HttpUrl, cookies: List<Cookie>) {
        if (disableLogging) {
            return
        }
        // Same payload as the load callback, distinguished only by the SAVE message.
        Bugsnag.leaveBreadcrumb("PHPSESSID-SAVE", mutableMapOf<String, Any>("url" to url.toString()).apply {
            putAll(cookies
                    .map { it.name() to it.value().maskHalf() }
                    .toMap())
        }, BreadcrumbType.REQUEST)
    }

    fun request(method: String, url: HttpUrl) {
        if (disableLogging) {
            return
        }
        // The URL is logged with its query string stripped, and the query parameters are listed
        // separately under "params".
        Bugsnag.leaveBreadcrumb("REQUEST", mapOf(
                "method" to method,
                "url" to url.sanitizeUrl(),
                "params" to url.buildQueryParams()
        ), BreadcrumbType.REQUEST)
    }

    fun response(method: String, url: HttpUrl, code: Int, duration: Long) {
        if (disableLogging) {
            return
        }
        // code and duration are stored as strings alongside the same url and params split used for
        // requests.
        Bugsnag.leaveBreadcrumb("RESPONSE", mapOf(
                "method" to method,
                "url" to url.sanitizeUrl(),
                "params" to url.buildQueryParams(),
                "code" to code.toString(),
                "duration" to duration.toString()
        ), BreadcrumbType.REQUEST)
    }
}
