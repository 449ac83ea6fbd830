package info.obvobex.startrackwebservices.http

import info.obvobex.startrackwebservices.http.models.ApiVehicleTag
import info.obvobex.startrackwebservices.http.models.ApiVehicleTagsResponse
import java.io.IOException

/**
 * Provides an API for Vehicle Tag endpoints.
 *
 * @param loginRepository Used to log in again when a request is unauthorized.
 */
class ApiVehicleTagsRepository(
    private val loginRepository: LoginRepository,
    private val service: StartrackApiService,
) {

    /**
     * Returns null rather than an empty list on failure, so callers can tell an error from a fleet
     * with no tags.
     */
    fun getVehicleTags(): List<ApiVehicleTag>? {
        try {
            // getApi is handed the request so it can log in again when the request is
            // unauthorized.
            val response: ApiVehicleTagsResponse = loginRepository.execWithRetry {
                service.getVehicleTags()
            }
            val data = response.data
            if (response.success && data != null) {
                return data
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }
}
