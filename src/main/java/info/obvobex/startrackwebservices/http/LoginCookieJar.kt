/*
 * Wraps another CookieJar and filters what it saves. From any response, only PHPSESSID cookies are
 * kept, and only when the URL has a login.php path segment. Every request gets the wrapped jar's
 * cookies unchanged, and the PHPSESSID ones among them are also handed to sessionReporting.
 */
package info.obvobex.startrackwebservices.http

import android.util.Log
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Only stores session cookies set by the login page. A session cookie sent by any other page is not stored
 * and is logged instead.
 */
class LoginCookieJar(val cookieJar: CookieJar, private val sessionReporting: SessionReporting) : CookieJar {
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val cookies = cookieJar.loadForRequest(url)
        Log.d("OkHttp", "Request Cookies $url $cookies")
        sessionReporting.loadSessionCookie(url, cookies.filter { it.name() == "PHPSESSID" })
        return cookies
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val sessionCookies = cookies.filter { it.name() == "PHPSESSID" }
        if (sessionCookies.isNotEmpty()) {
            if (isLoginUrl(url)) {
                Log.d("OkHttp", "Response Set Cookies $url $cookies")
                // Only the PHPSESSID cookies are passed on; other cookies in the same response are
                // not stored.
                cookieJar.saveFromResponse(url, sessionCookies)
                sessionReporting.saveSessionCookie(url, sessionCookies)
            } else {
                // A session cookie from any other page is dropped and only logged. The cookie
                // logged is the response's first cookie, which may not be the session cookie.
                Log.w("OkHttp", "Session started by $url ${cookies.firstOrNull()}")
            }
        }
    }

    private fun isLoginUrl(url: HttpUrl) = url.pathSegments().contains("login.php")
}
