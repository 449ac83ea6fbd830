/*
 * Declares the Retrofit GET endpoint whose reply is decoded into a UsersResponse.
 */
package info.obvobex.startrackwebservices.http.users

import retrofit2.Call
import retrofit2.http.GET

interface UsersService {

    /**
     * Fetch all user accounts
     */
    @GET("ajax/app/users.php?cmd=get")
    fun fetchUsers(): Call<UsersResponse>

}
