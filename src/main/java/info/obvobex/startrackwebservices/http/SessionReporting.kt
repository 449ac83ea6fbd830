/*
 * Callback pair for loading and saving session cookies, each call given an OkHttp URL and cookie
 * list.
 */
package info.obvobex.startrackwebservices.http

import okhttp3.Cookie
import okhttp3.HttpUrl

interface SessionReporting {
	fun loadSessionCookie(url: HttpUrl, cookies: List<Cookie>)
	fun saveSessionCookie(url: HttpUrl, cookies: List<Cookie>)
}
