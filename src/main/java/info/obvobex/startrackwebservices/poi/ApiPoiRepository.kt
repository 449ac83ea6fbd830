/*
 * Sends a reference point to the server's POI endpoint and reports whether the JSON reply has
 * "success": true. An update is a PUT to the point's own id, and a create is a POST to the
 * collection. Both requests run inside loginRepository.withLoginRetry, and a null result from it
 * becomes false.
 */
package info.obvobex.startrackwebservices.poi

import info.obvobex.startrackwebservices.http.HttpClient
import info.obvobex.startrackwebservices.http.LoginRepository
import info.obvobex.startrackwebservices.models.ReferencePoint
import info.obvobex.startrackwebservices.models.Server

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class ApiPoiRepository (private val loginRepository: LoginRepository, private val server: Server, private val httpClient: HttpClient) {
    fun updatePoi(poi: ReferencePoint, jsonSchema: Map<String, info.obvobex.lib.pois.models.PoiJsonSchemaItem>? = null): Boolean {
        return loginRepository.withLoginRetry {
            val url = "https://${server.url}/api/poi/${poi.id}"

            // The second argument is true here and false in createPoi, and that is the only
            // difference in how the two methods build their payload.
            val values = poi.values(jsonSchema, true)

            return@withLoginRetry try {
                val html = httpClient.okHttpPut(url, values)
                // optBoolean gives false when the key is missing or not a boolean, so a reply
                // without "success" counts as failure.
                JSONObject(html).optBoolean("success")
            } catch (e: IOException) {
                e.printStackTrace()
                false
            } catch (e: JSONException) {
                e.printStackTrace()
                false
            }
        } ?: false
    }

    fun createPoi(poi: ReferencePoint, jsonSchema: Map<String, info.obvobex.lib.pois.models.PoiJsonSchemaItem>? = null): Boolean {
        return loginRepository.withLoginRetry {
            val url = "https://${server.url}/api/poi"

            val values = poi.values(jsonSchema, false)

            return@withLoginRetry try {
                val html = httpClient.okHttpPost(url, values)
                JSONObject(html).optBoolean("success")
            } catch (e: IOException) {
                e.printStackTrace()
                false
            } catch (e: JSONException) {
                e.printStackTrace()
                false
            }
        } ?: false
    }
}
