/*
 * Builds a Retrofit LoginService against the session's base URL and runs API calls through a loop
 * that retries once after a 401 by calling login() first. login() sends the session credentials
 * and returns an empty StsaApiResponse on any failure or exception, so it never returns null.
 * execWithRetry parses either the success body or the error body into T and stamps the HTTP code
 * on it. execWithRetryStr follows the same retry path for plain string responses.
 */
package info.obvobex.lib.auth

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.IOException
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Util class for execution api calls safely (with auth retries)
 */
class AuthApiCallHandler(okHttpClient: OkHttpClient, private val sessionData: SessionData) {

    private val service: LoginService = Retrofit.Builder()
        .baseUrl(sessionData.baseUrl())

        // The ordering of the two factories is important because it determines
        // the order in which the factories are chosen. Simple types -> Scalars converter
        .addConverterFactory(ScalarsConverterFactory.create())
        // Complex types -> Gson converter
        .addConverterFactory(GsonConverterFactory.create())

        .client(okHttpClient)
        .build()
        .create(LoginService::class.java)

    fun login(): StsaApiResponse {
        try {
            val response = service.login(sessionData.credentials()).execute()
            // Both 2xx and 3xx codes count as success here, and a non-null body is still required
            // before it is returned.
            val success = response.isSuccessful || isRedirect(response)
            val apiResponse = response.body()
            if (success && apiResponse != null)
                return apiResponse
        } catch (e: Exception) {
            Log.e("LOGIN", e.message ?: "")
            e.printStackTrace()
        }
        // Reached on a non-success code, a null body or a caught exception.
        return StsaApiResponse()
    }

    private fun isRedirect(response: Response<*>): Boolean {
        // Integer division keeps only the hundreds digit: 302 / 100 = 3 is a redirect, and 299 /
        // 100 = 2 is not.
        return response.code() / 100 == 3
    }

    /**
     * Inline with a reified T so that T::class.java can be passed to Gson when the error body is
     * parsed.
     */
    @Throws(IOException::class)
    inline fun <reified T : StsaApiResponse> execWithRetry(networkFunction: () -> Call<T>): T {
        val gson = Gson()
        var apiResponse: T? = null
        // At most two attempts. Only i = 0 may call login() on a 401, so a second 401 falls
        // through to error-body parsing.
        for (i in 0..1) {
            // networkFunction is invoked on every attempt to get a new Call, because a Retrofit
            // Call can be executed only once.
            val response = networkFunction().execute()
            val code = response.code()
            if (response.isSuccessful) {
                apiResponse = response.body()
                apiResponse?.let { it.code(code) }
                break
            }
            if (code == 401 && i == 0) {
                // The login result is discarded, and the loop then repeats the original call.
                login()
            } else {
                // A non-2xx response with no error body ends in IOException. Otherwise the error
                // JSON is parsed as T so the caller receives the server's payload along with its
                // code.
                val responseStr = response.errorBody()?.string()
                        ?: throw IOException("Unexpected code $response")
                apiResponse = try {
                    gson.fromJson(responseStr, T::class.java)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    throw IOException("Couldn't parse JSON object: $responseStr")
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                    throw IOException("Couldn't parse JSON object: $responseStr")
                }
                apiResponse?.let { it.code(response.code()) }
            }
        }
        // When no body was obtained, a default StsaApiResponse is returned as T.
        return apiResponse ?: StsaApiResponse() as T
    }

    @Throws(IOException::class)
    fun execWithRetryStr(networkFunction: () -> Call<String>): String? {
        var apiResponse: String? = null
        // Same retry rule as execWithRetry: one re-login after a first 401, then no further retry.
        for (i in 0..1) {
            val response = networkFunction().execute()
            if (response.isSuccessful) {
                apiResponse = response.body()
                break
            }
            if (response.code() == 401 && i == 0) {
                login()
            } else {
                // On a non-2xx response the error body text is returned in place of a body.
                apiResponse = response.errorBody()?.string()
                        ?: throw IOException("Unexpected code $response")
            }
        }
        return apiResponse
    }

}
