/*
 * Fetches the cellphone list and the cellphone group list from the server's list commands, and
 * decodes each JSON body with the client's Gson into a wrapper whose data field holds the list.
 * Both methods run on the IO dispatcher and wrap the request in loginRepository.withLoginRetry.
 * They fall back to an empty list on a null body, null data, an IOException or a
 * JsonParseException, so callers cannot tell a failure from an empty result.
 */
package info.obvobex.startrackwebservices.message

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import info.obvobex.startrackwebservices.http.HttpClient
import info.obvobex.startrackwebservices.http.LoginRepository
import info.obvobex.startrackwebservices.http.StsaResponse
import info.obvobex.startrackwebservices.models.Cellphone
import info.obvobex.startrackwebservices.models.CellphoneGroup
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CellphoneRepository(
    private val httpClient: HttpClient,
    private val loginRepository: LoginRepository
) {

    suspend fun getAllCellphones(): List<Cellphone> =
        withContext(Dispatchers.IO) {
            return@withContext try {
                val response = loginRepository.withLoginRetry {
                    httpClient.okHttpGetPath("/ajax/cellphones.php?cmd=list")
                        ?.let {
                            // The anonymous TypeToken subclass keeps the generic List element
                            // type, which Gson needs to build Cellphone objects rather than
                            // untyped maps.
                            val type = object : TypeToken<StsaResponse<List<Cellphone>>>() {}.type
                            httpClient.gson.fromJson<StsaResponse<List<Cellphone>>>(it, type)
                        }
                }

                response?.data ?: emptyList()
            } catch (e: IOException) {
                // Other exception types are not caught here and reach the caller.
                emptyList()
            } catch (e: JsonParseException) {
                emptyList()
            }

        }

    suspend fun getAllCellphoneGroups(): List<CellphoneGroup> =
        withContext(Dispatchers.IO) {
            return@withContext try {
                val response = loginRepository.withLoginRetry {
                    httpClient.okHttpGetPath("/ajax/cellphonetags.php?cmd=list")
                        ?.let {
                            val type = object : TypeToken<StsaResponse<List<CellphoneGroup>>>() {}.type
                            httpClient.gson.fromJson<StsaResponse<List<CellphoneGroup>>>(it, type)
                        }
                }

                response?.data ?: emptyList()
            } catch (e: IOException) {
                emptyList()
            } catch (e: JsonParseException) {
                emptyList()
            }

        }

}
