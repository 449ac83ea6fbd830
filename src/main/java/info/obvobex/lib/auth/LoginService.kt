/*
 * Retrofit login request: each entry of the credentials map becomes one form-encoded field of a
 * POST to login.php.
 */
package info.obvobex.lib.auth

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The login call of the server; the credentials come from [SessionData.credentials].
 */
interface LoginService {
    @FormUrlEncoded
    @POST("login.php")
    fun login(@FieldMap credentials: Map<String, String>): Call<StsaApiResponse>
}
