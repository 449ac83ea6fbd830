/*
 * Runs blocking OkHttp GET, POST and PUT calls and returns each response body as a string. Every
 * method escapes spaces in the URL and throws on a non-2xx status. Only GET turns a 401 into
 * Api.AuthErrorException, the exception LoginRepository.withLoginRetry catches before logging in
 * again. okHttpGetPath prefixes a path with the configured server host over https, and httpGet
 * then deserializes that body with Gson into the reified type.
 */
package info.obvobex.startrackwebservices.http

import android.content.ContentValues
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import info.obvobex.startrackwebservices.models.Server
import java.io.IOException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class HttpClient(private val okHttpClient: OkHttpClient,
                 val gson: Gson,
                 private val server: Server){
    fun okHttpGet(url: String): String? {
        // Only spaces are escaped, so "/a b" becomes "/a%20b"; every other character reaches
        // Request.Builder as given.
        val url_encoded = url.replace(" ", "%20")
        val request = Request.Builder()
                .url (url_encoded)
                .build()
        Log.d("GET_REQUEST", "URL: $url_encoded")
        // execute() blocks the calling thread and throws IOException on network failure.
        val response = okHttpClient.newCall(request).execute()
        val body = response.body()
        if (response.isSuccessful){
            val response_string = body?.string()
            Log.d("GET_REQUEST", "Get Response: $response_string")
            return response_string
        }else{
            // A 401 is thrown as Api.AuthErrorException so a caller can log in and repeat; any
            // other failure becomes a plain IOException.
            if (response.code() == 401) {
                throw Api.AuthErrorException()
            } else {
                body?.let {
                    Log.d("GET_REQUEST", "Not successful: ${it.string()}")
                }
                throw IOException("Unexpected code $response")
            }
        }
    }

    fun okHttpGetPath(url: String) : String? {
        return okHttpGet("https://${server.url}$url")
    }

    inline fun <reified T> httpGet(url: String): T?{
        // The TypeToken keeps T's full generic type, so a List<Foo> deserializes into Foo items; a
        // null body returns null.
        return okHttpGetPath(url)?.let { gson.fromJson<T>(it, object : TypeToken<T>() {}.type) }
    }

    fun okHttpPost(url: String, values: ContentValues): String? {
        val url_encoded = url.replace(" ", "%20")

        val formBody_builder = FormBody.Builder()
        for (key in values.keySet()) {
            try {
                // A key whose value is null throws NullPointerException here, so it is left out of
                // the form and the rest are still added.
                formBody_builder.add(key, values.getAsString(key))
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
        val formBody = formBody_builder.build()

        Log.d("POST_REQUEST", "URL: $url_encoded")
        val request = Request.Builder()
                .url(url_encoded)
                .post(formBody)
                .build()
        val response = okHttpClient.newCall(request).execute()
        val body = response.body()
        if (response.isSuccessful){
            val response_string = body?.string()
            Log.d("POST_REQUEST", "Post Response: $response_string")
            return response_string
        }else{
            // Unlike okHttpGet, a 401 here is a plain IOException, so withLoginRetry does not
            // retry it.
            throw IOException("Unexpected code $response")
        }
    }

    fun okHttpPut(url: String, values: ContentValues): String? {
        val url_encoded = url.replace(" ", "%20")

        val formBody_builder = FormBody.Builder()
        for (key in values.keySet()) {
            // A null value is not caught here; the exception reaches the caller.
            formBody_builder.add(key, values.getAsString(key))
        }
        val formBody = formBody_builder.build()

        Log.d("POST_REQUEST", "URL: $url_encoded")
        val request = Request.Builder()
                .url(url_encoded)
                .put(formBody)
                .build()
        val response = okHttpClient.newCall(request).execute()
        val body = response.body()
        if (response.isSuccessful){
            val response_string = body?.string()
            Log.d("POST_REQUEST", "Post Response: $response_string")
            return response_string
        }else{
            throw IOException("Unexpected code $response")
        }
    }
}
