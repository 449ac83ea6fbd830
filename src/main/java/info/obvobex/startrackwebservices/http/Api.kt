/*
 * Wraps the app's calls to one server: a Retrofit service on the shared OkHttpClient for typed
 * calls, and HttpClient for raw ajax paths and form posts. Each public method builds a path or a
 * ContentValues form and passes it to a private helper, which adds the re-login through
 * loginRepository where used and turns failures into null, false, an empty list or an IOException.
 * request and answer unwrap the success/data envelope; placesGet and placesPost keep only answers
 * whose success is true; assetGet and vehicleUpdate return any JSON answer; the forms helpers
 * return raw text. Place POSTs, vehicle updates and forms calls skip the re-login wrapper.
 */
package info.obvobex.startrackwebservices.http

import android.content.Context
import android.net.Uri
import com.google.android.gms.maps.model.LatLng
import info.obvobex.startrackwebservices.models.GeofenceGroup
import info.obvobex.startrackwebservices.models.ReferencePoint
import info.obvobex.startrackwebservices.models.Stop
import org.json.JSONArray
import android.util.Log
import com.google.gson.Gson
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.http.models.ApiPreferences
import info.obvobex.startrackwebservices.http.models.UpdateDriverApiResponse
import info.obvobex.startrackwebservices.models.AssetDriver
import info.obvobex.startrackwebservices.models.AssetModel
import android.content.ContentValues
import com.google.gson.reflect.TypeToken
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.EventReceiver
import info.obvobex.startrackwebservices.models.Trip
import java.util.Queue
import org.json.JSONException
import org.json.JSONObject
import info.obvobex.startrackwebservices.models.Server
import info.obvobex.startrackwebservices.models.UpdateDriverResponse
import java.io.IOException
import java.util.LinkedList
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The app's calls to one server. Each call returns null when the server can't be reached or refuses it;
 * an expired session is renewed once through [loginRepository].
 */
class Api(
    val app: StartrackApp,
    val server: Server,
    val gson: Gson,
    okHttpClient: OkHttpClient
) {
    /**
     * The session has expired: log in again.
     */
    class AuthErrorException : Exception("auth error")

    /**
     * Sends the raw ajax requests to server; the helpers below use its httpGet, okHttpGetPath and
     * okHttpPost.
     */
    val httpClient = HttpClient(okHttpClient, gson, server)

    /**
     * Built on the app's credentials repository. withLoginRetry and execWithRetry, used by most
     * helpers here, both go through it.
     */
    val loginRepository = LoginRepository(app, server, gson, okHttpClient, app.credentialsRepo)

    /**
     * The scalars converter is added before Gson, so Retrofit reads plain String and primitive
     * bodies as text and passes every other body to the shared gson.
     */
    val service: StartrackApiService = Retrofit.Builder()
        .baseUrl("https://${server.url}/")
        .client(okHttpClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(StartrackApiService::class.java)

    /**
     * The signed-in user's preferences and permissions; read right after each login.
     */
    val preferences: ApiPreferences?
        get() = try {
            /**
             * execute() runs on the caller's thread, so this must not be read on the main thread.
             * Every read of the property sends a new request, and no re-login wrapper is used.
             */
            val response = service.getPreferences().execute()
            /**
             * An error status or a missing body gives null, the same as an IOException.
             */
            if (response.isSuccessful) response.body()?.data else null
        } catch (e: IOException) {
            Log.w(TAG, "preferences: ${e.message}")
            null
        }

    /**
     * Delegates to loginRepository, which keeps the session that the retry wrappers below renew.
     */
    fun login(): Boolean = loginRepository.login()

    fun sendLoginRequest(client: String, user: String, password: String): LoginResult =
        loginRepository.loginWithCredentials(client, user, password)

    /**
     * Whether this version of the app must or may be updated: "required", "optional" or empty.
     */
    fun versionCheck(): String? = request { httpClient.httpGet<StsaResponse<String?>>("/ajax/app/version.php?platform=android&version=$APP_VERSION") }

    /**
     * The fleet with its latest status, by asset id.
     */
    fun fsUpdate(): Map<Long, AssetModel>? =
        request { httpClient.httpGet<StsaResponse<List<AssetModel>?>>("/ajax/fsupdate.php") }
            ?.associateByTo(LinkedHashMap()) { it.id }

    /**
     * Loads the fleet into the app; null when it could not be loaded.
     */
    fun fsUpdate(context: Context): Boolean? =
        fsUpdate()?.let {
            (context.applicationContext as StartrackApp).currentVehiclesData = it
            // The app-wide fleet map is replaced, not merged. When the fetch gives null, the old
            // data stays and null is returned rather than false.
            true
        }

    /**
     * Files a support ticket ("report a problem"), about one asset or, with a null asset, about the system;
     * the images are base64 JPEGs. True when the server took it.
     */
    fun createTicket(assetId: Long?, text: String, imageData: String?, imageData2: String?): Boolean =
        answer("createTicket") { service.createTicket(assetId, text, imageData, imageData2) }?.success == true

    /**
     * The drivers of the client, with the vehicle each one drives; null when they could not be loaded.
     */
    fun fetchDriverList(): List<AssetDriver>? =
        answer("fetchDriverList") { service.getDrivers() }?.takeIf { it.success }?.data

    /**
     * The same drivers, as the asset screen's driver dialog takes them.
     */
    fun getDriversList(): LinkedList<AssetDriver>? = fetchDriverList()?.let { LinkedList(it) }

    /**
     * Puts the driver on the vehicle; true when the server took it.
     */
    fun setDriver(assetId: Long, driverId: Long): Boolean =
        answer("setDriver") { service.setDriver(assetId, driverId) }?.success == true

    /**
     * Leaves the vehicle without a driver; true when the server took it.
     */
    fun resetDriver(assetId: Long): Boolean =
        answer("resetDriver") { service.resetDriver(assetId) }?.success == true

    /**
     * Unlike the photo variant's declared type, this one returns non-null; a failure shows only as
     * result false.
     */
    fun updateDriver(driverId: Long, firstName: String, lastName: String, mobile: String, license: String,
                     licenseExpiration: String): UpdateDriverResponse =
        driverUpdate { service.updateDriver(driverId, firstName, lastName, mobile, license, licenseExpiration) }

    /**
     * Sends the driver's new photo (base64); the answer names the new picture.
     */
    fun updateDriverPhoto(driverId: Long, encodedPhoto: String): UpdateDriverResponse? =
        driverUpdate { service.updateDriverPhoto(driverId, encodedPhoto) }

    /**
     * Where a driver's photo is served; the thumbnail is the small copy for lists.
     */
    fun driverImageUrl(pictureId: String, thumbnail: Boolean): String =
        "https://${server.url}/images/attribs/driver/picture_$pictureId" + if (thumbnail) "?thumbnail=1" else ""

    /**
     * The result of a driver update; result stays false and jsonResponse null when the call failed.
     */
    private fun driverUpdate(call: () -> retrofit2.Call<UpdateDriverApiResponse>): UpdateDriverResponse {
        // Starts out as a failure, so an exception in any of the steps below leaves result false.
        val result = UpdateDriverResponse()
        try {
            // execWithRetry may renew the session once. Any exception, including a failed
            // re-login, skips all three assignments and is caught below.
            val response = loginRepository.execWithRetry(call)
            result.result = response.success
            result.imageID = response.imageID
            // The whole answer is serialized again with the shared gson, so callers can read
            // fields beyond success and imageID.
            result.jsonResponse = gson.toJson(response)
        } catch (e: Exception) {
            Log.w(TAG, "driver update failed: ${e.message}")
        }
        return result
    }

    /**
     * The full address of a path on the server, such as "/images/..." or a link in an alert.
     */
    fun getUrlWithAppendedPath(path: String): String =
        "https://${server.url}" + if (path.startsWith("/")) path else "/$path"

    /**
     * A raw GET of a full URL, with no re-login wrapper and no catch here.
     */
    fun okHttpGet(url: String): String? = httpClient.okHttpGet(url)

    /**
     * The current alerts (GET /ajax/redflags.php, see [AlertsListFetch]), also kept in the app; null when they
     * could not be loaded.
     */
    fun getAlertsList(context: Context, forceUpdate: Boolean): List<Alert>? = try {
        // The AlertsListFetch object is handed to withLoginRetry as the call, so the retry after a
        // re-login runs that same fetch.
        loginRepository.withLoginRetry(AlertsListFetch(context, this, forceUpdate))
    } catch (e: IOException) {
        Log.w(TAG, "alerts: ${e.message}")
        null
    } catch (e: RuntimeException) {
        Log.w(TAG, "alerts: ${e.message}")
        null
    }

    /**
     * Deletes the alerts of the comma-separated ids ("5,9"); gives the alerts left, or null when it failed.
     */
    fun deleteAlerts(alertIds: String): List<Alert>? = request {
        // The POST runs inside request, so it is retried once after a re-login. The TypeToken
        // keeps the generic List<Alert> type that erasure would lose, so Gson builds Alert objects
        // rather than maps.
        httpClient.okHttpPost("https://${server.url}/ajax/redflags.php?cmd=delete", ContentValues().apply { put("ids", alertIds) })
            ?.let { gson.fromJson<StsaResponse<List<Alert>?>>(it, object : TypeToken<StsaResponse<List<Alert>?>>() {}.type) }
    }

    /**
     * One id is a one-element list, e.g. 42 sends ids=42.
     */
    fun deleteAlert(alertId: Long): List<Alert>? = deleteAlerts(alertId.toString())

    /**
     * Who was notified of an alert's event.
     */
    fun getEventPersonsList(eventId: Long): Queue<EventReceiver>? =
        request { httpClient.httpGet<StsaResponse<List<EventReceiver>?>>("/ajax/redflags.php?cmd=receivers&eid=$eventId") }
            ?.let { LinkedList(it) }

    /**
     * The alerts raised at one trip point.
     */
    fun getTripPointAlertsList(tripPointId: Long): List<Alert>? =
        request { httpClient.httpGet<StsaResponse<List<Alert>?>>("/ajax/redflags.php?cmd=tripPoint&pid=$tripPointId") }

    /**
     * The points of one trip; null when it could not be loaded.
     */
    fun getTrip(tripId: Long): Trip? = try {
        // The body is parsed here rather than in a helper, so JSONException from the JSONObject
        // constructor or from Trip.getTrip is caught below.
        loginRepository.withLoginRetry { httpClient.okHttpGetPath("/ajax/trips.php?cmd=get&id=$tripId") }
            ?.let { Trip.getTrip(JSONObject(it)) }
    } catch (e: IOException) {
        Log.w(TAG, "trip: ${e.message}")
        null
    } catch (e: JSONException) {
        Log.w(TAG, "trip: ${e.message}")
        null
    }

    /**
     * The last trips of an asset, newest first, at most [count]; null when they could not be loaded.
     */
    fun getTripsList(assetId: Long, count: Int): ArrayList<info.obvobex.startrackwebservices.models.TripInformation>? =
        placesGet("/ajax/trips.php?cmd=list&vid=$assetId&pLen=$count")
            ?.let { info.obvobex.startrackwebservices.models.TripInformation.getTripsList(it) }

    /**
     * The last trips of a driver, newest first, at most [count]; empty when they could not be loaded.
     */
    fun getTripsByDriver(driverId: Long, count: Int): ArrayList<info.obvobex.startrackwebservices.models.TripInformation> =
        info.obvobex.startrackwebservices.models.TripInformation.getTripsList(
            placesGet("/ajax/trips.php?cmd=driverList&did=$driverId&pLen=$count"))

    /**
     * The last stops of an asset, newest first, at most [count]; null when they could not be loaded.
     */
    fun getStopsList(assetId: Long, count: Int): ArrayList<Stop>? =
        placesGet("/ajax/trips.php?cmd=stops&vid=$assetId&pLen=$count")?.let { Stop.getStopsList(it) }

    // ---- Places (POIs) and POI groups: ajax/namedPlaces.php and ajax/namedPlaceGroups.php ----
    // A place travels with the long keys of ReferencePoint.getReferencePointFromApi
    // (id, name, type, x, y, radius, use_as_address, contact, corners, group_id, custom_fields).

    /**
     * The places whose name contains [hint] (every place for a blank hint); throws IOException when the search
     * failed.
     */
    fun getReferencePointsSearch(hint: String?): ArrayList<ReferencePoint> =
        placesGet("/ajax/namedPlaces.php?cmd=search&hint=${Uri.encode(hint ?: "")}")
            ?.let { ReferencePoint.getReferencePointsFromApi(it.optJSONArray("data") ?: JSONArray()) }
            ?: throw IOException("places search failed")

    /**
     * One place with its custom fields; null when it could not be loaded.
     */
    fun getReferencePoint(id: String): ReferencePoint? =
        placesGet("/ajax/namedPlaces.php?cmd=get&id=${Uri.encode(id)}")
            ?.optJSONObject("data")?.let { ReferencePoint.getReferencePointFromApi(it) }

    /**
     * The places inside the box of two opposite corners of a map (e.g. near-left and far-right); null when
     * they could not be loaded.
     */
    fun getReferencePoints(corner: com.google.android.gms.maps.model.LatLng,
                           otherCorner: com.google.android.gms.maps.model.LatLng): ArrayList<ReferencePoint>? =
        placesGet("/ajax/namedPlaces.php?cmd=area" +
                "&min_x=${minOf(corner.longitude, otherCorner.longitude)}&min_y=${minOf(corner.latitude, otherCorner.latitude)}" +
                "&max_x=${maxOf(corner.longitude, otherCorner.longitude)}&max_y=${maxOf(corner.latitude, otherCorner.latitude)}")
            ?.let { ReferencePoint.getReferencePointsFromApi(it.optJSONArray("data") ?: JSONArray()) }

    /**
     * The statuses a vehicle can be given (GET api/vehicles/status); null when they could not be loaded.
     */
    fun getVehicleStatusList(): List<info.obvobex.startrackwebservices.models.VehicleStatus>? =
        answer("getVehicleStatusList") { service.getVehicleStatuses() }?.takeIf { it.success }?.data

    /**
     * The statuses a tracked user can be given (GET api/tracker/user/status); null when they could not be loaded.
     */
    fun getTrackerUserStatusList(): List<info.obvobex.startrackwebservices.models.TrackerUserStatus>? =
        answer("getTrackerUserStatusList") { service.getTrackerUserStatuses() }?.takeIf { it.success }?.data

    /**
     * The places of one POI group; null when they could not be loaded.
     */
    fun getPoisOfGroup(groupId: Long): ArrayList<ReferencePoint>? =
        placesGet("/ajax/namedPlaces.php?cmd=list&group_id=$groupId")
            ?.let { ReferencePoint.getReferencePointsFromApi(it.optJSONArray("data") ?: JSONArray()) }

    /**
     * Changes a place's name, contact, address use and group; true when the server took it.
     */
    fun updatePlace(id: Long, name: String?, contact: String?, useAsAddress: Boolean, groupId: Long): Boolean =
        placesPost("/ajax/namedPlaces.php?cmd=update", ContentValues().apply {
            // Every field is put each time; a null name or contact is put as null, not left out.
            put("id", id)
            put("name", name)
            put("contact", contact)
            // The flag is sent as 1 or 0, as in newPlaceValues.
            put("use_as_address", if (useAsAddress) 1 else 0)
            put("group_id", groupId)
        }) != null

    /**
     * Deletes a place; true when the server did.
     */
    fun deletePlace(id: Long): Boolean =
        placesPost("/ajax/namedPlaces.php?cmd=delete", ContentValues().apply { put("id", id) }) != null

    /**
     * Stores a circular place (radius in metres); groupId -1 stores it without a group. The stored place, or
     * null when it was not stored.
     */
    fun storeCircularReferencePoint(name: String?, contact: String?, useAsAddress: Boolean, type: Int, radius: Int,
                                    longitude: Double, latitude: Double, groupId: Long): ReferencePoint? =
        storeReferencePoint(newPlaceValues(name, contact, useAsAddress, type, radius, groupId).apply {
            // x is the longitude and y the latitude, the same order as min_x and min_y in the area
            // query.
            put("x", longitude)
            put("y", latitude)
            // Circular places send an empty corners field; the polygonal store fills it.
            put("corners", "")
        })

    /**
     * Stores a polygonal place with its corners; its x/y is the mean of the corners. As above for the result.
     */
    fun storePolygonalReferencePoint(name: String?, contact: String?, useAsAddress: Boolean, type: Int, radius: Int,
                                     points: List<LatLng>?, groupId: Long): ReferencePoint? {
        // A null list counts as empty, and with no corners nothing is sent and the result is null.
        val corners = points.orEmpty()
        if (corners.isEmpty()) return null
        return storeReferencePoint(newPlaceValues(name, contact, useAsAddress, type, radius, groupId).apply {
            // A plain mean of the corners, not the polygon's centroid. Example: corners at lon/lat
            // (10,20) and (12,24) give x 11 and y 22.
            put("x", corners.map { it.longitude }.average())
            put("y", corners.map { it.latitude }.average())
            // Each corner is written as "lon lat" and the corners are joined by commas, e.g. "10.0
            // 20.0,12.0 24.0".
            put("corners", corners.joinToString(",") { "${it.longitude} ${it.latitude}" })
        })
    }

    /**
     * The fields shared by both shapes; each store adds x, y and corners after this.
     */
    private fun newPlaceValues(name: String?, contact: String?, useAsAddress: Boolean, type: Int, radius: Int,
                               groupId: Long) = ContentValues().apply {
        put("name", name)
        put("contact", contact)
        put("use_as_address", if (useAsAddress) 1 else 0)
        put("type", type)
        put("radius", radius)
        // Any groupId of -1 or below leaves group_id out, so the place is stored without a group.
        if (groupId > -1) put("group_id", groupId)
    }

    /**
     * The result is rebuilt from the answer's data object, not from the values sent. An answer
     * without data gives null even when success is true.
     */
    private fun storeReferencePoint(values: ContentValues): ReferencePoint? =
        placesPost("/ajax/namedPlaces.php?cmd=create", values)
            ?.optJSONObject("data")?.let { ReferencePoint.getReferencePointFromApi(it) }

    /**
     * The stops made at a place, newest first, at most [count]; empty when they could not be loaded.
     */
    fun getStopsInPlaceList(placeId: Long, count: Int): ArrayList<Stop> =
        Stop.getStopsList(placesGet("/ajax/trips.php?cmd=placeStops&id=$placeId&pLen=$count"))

    /**
     * The client's POI groups with their place counts; throws IOException when they could not be loaded.
     */
    fun getGeofenceGroups(): ArrayList<GeofenceGroup> {
        // A failed request, an answer whose success is not true, and a missing data array all
        // raise the same IOException.
        val data = placesGet("/ajax/namedPlaceGroups.php?cmd=list")?.optJSONArray("data")
            ?: throw IOException("POI groups failed")
        val groups = ArrayList<GeofenceGroup>()
        for (i in 0 until data.length()) {
            // Entries that are not JSON objects are skipped.
            val item = data.optJSONObject(i) ?: continue
            // Groups with any non-zero deactivated value are left out; a missing flag counts as 0.
            if (item.optInt("deactivated", 0) != 0) continue
            GeofenceGroup.fromJsonData(item)?.let {
                // Set after fromJsonData, read as text, and "0" when the key is missing.
                it.place_cnt = item.optString("place_cnt", "0")
                groups.add(it)
            }
        }
        return groups
    }

    /**
     * Creates a POI group (color "#RRGGBB"); the group as stored, or null when it was not created.
     */
    fun createGeofenceGroup(name: String, color: String): GeofenceGroup? =
        placesPost("/ajax/namedPlaceGroups.php?cmd=create", ContentValues().apply {
            put("name", name)
            put("color", color)
        })?.optJSONObject("data")?.let { GeofenceGroup.fromJsonData(it) }

    /**
     * Renames or recolours a POI group; true when the server took it.
     */
    fun updateGeofenceGroup(id: Long, name: String, color: String?): Boolean =
        placesPost("/ajax/namedPlaceGroups.php?cmd=update", ContentValues().apply {
            put("id", id)
            put("name", name)
            put("color", color)
        }) != null

    /**
     * Deletes a POI group; true when the server did.
     */
    fun deleteGeofenceGroup(id: Long): Boolean =
        placesPost("/ajax/namedPlaceGroups.php?cmd=delete", ContentValues().apply { put("id", id) }) != null

    /**
     * GET with one re-login on an expired session; the answer when it says success, else null.
     */
    private fun placesGet(path: String): JSONObject? =
        json("places") { loginRepository.withLoginRetry { httpClient.okHttpGetPath(path) } }?.takeIf { it.optBoolean("success") }

    /**
     * Form POST; the answer when it says success, else null.
     */
    private fun placesPost(path: String, values: ContentValues): JSONObject? =
        json("places") { httpClient.okHttpPost("https://${server.url}$path", values) }?.takeIf { it.optBoolean("success") }

    /**
     * The JSON answer that [fetch] reads, or null (logged under [what]) when the server could not be reached or the
     * answer is not JSON.
     */
    private fun json(what: String, fetch: () -> String?): JSONObject? = try {
        // A null body gives null without parsing. Only IO and JSON errors are caught, so any other
        // exception from fetch, such as AuthErrorException, reaches the caller.
        fetch()?.let { JSONObject(it) }
    } catch (e: IOException) {
        Log.w(TAG, "$what: ${e.message}")
        null
    } catch (e: JSONException) {
        Log.w(TAG, "$what: ${e.message}")
        null
    }

    /**
     * The answer to a call of the API service, with one re-login on an expired session, or null (logged under
     * [what]) when the call failed.
     */
    private inline fun <reified T : StsaApiResponse> answer(what: String, call: () -> retrofit2.Call<T>): T? = try {
        // Catches every Exception, so even AuthErrorException or a failed re-login ends as a
        // logged null here.
        loginRepository.execWithRetry(call)
    } catch (e: Exception) {
        Log.w(TAG, "$what failed: ${e.message}")
        null
    }

    /**
     * Runs a GET of the server's envelope with one re-login on an expired session, and gives its data, or null
     * when the call failed or the server said it did not succeed.
     */
    private fun <T> request(call: () -> StsaResponse<T>?): T? = try {
        // When success is false, the data is dropped even if the server sent some.
        loginRepository.withLoginRetry(call)?.takeIf { it.success }?.data
    } catch (e: IOException) {
        Log.w(TAG, "request failed: ${e.message}")
        null
    } catch (e: RuntimeException) {
        // Gson's parse errors are RuntimeExceptions, so a malformed body ends here as null.
        Log.w(TAG, "bad answer: ${e.message}")
        null
    }

    // ---- One asset's profile: status, edits (ajax/vehicles.php) and commands (ajax/commands.php) ----

    /**
     * The live status of an asset (driver, photo, meters, insurance); IOException when it could not be loaded.
     */
    fun getStatus(assetId: Long): info.obvobex.startrackwebservices.models.AssetStatus =
        assetGet("/ajax/vehicles.php?cmd=status&id=$assetId")?.takeIf { it.optBoolean("success") }
            ?.optJSONObject("data")?.let { info.obvobex.startrackwebservices.models.AssetStatus.getStatus(it, assetId) }
            ?: throw IOException("status of asset $assetId not loaded")

    /**
     * Changes an asset's description and/or photo (base64 JPEG); a null one is left out. The answer names the
     * new picture; null when the server could not be reached.
     */
    fun updateAsset(assetId: Long, description: String?, encodedPhoto: String?): UpdateDriverResponse? {
        // Null fields are left out of the form rather than sent as empty values.
        val answer = vehicleUpdate(ContentValues().apply {
            put("id", assetId)
            description?.let { put("desc", it) }
            encodedPhoto?.let { put("picture", it) }
        }) ?: return null
        return UpdateDriverResponse().apply {
            result = answer.optBoolean("success")
            // optString gives "" for a missing key, and an empty imageID becomes null.
            imageID = answer.optString("imageID").takeIf { it.isNotEmpty() }
            jsonResponse = answer.toString()
        }
    }

    /**
     * Gives the vehicle one of the client's statuses; true when the server took it.
     */
    fun setVehicleStatus(assetId: Long, statusId: Long): Boolean =
        vehicleUpdate(ContentValues().apply {
            put("id", assetId)
            put("vst", statusId)
        })?.optBoolean("success") == true

    /**
     * Sets a meter: [whichMeter] "odo" (km) or "horo" (hours); true when the server took it.
     */
    fun updateMeters(assetId: Long, whichMeter: String, value: Double): Boolean =
        vehicleUpdate(ContentValues().apply {
            put("id", assetId)
            // The meter name itself is the form key, e.g. "odo" with 1250.5 sends odo=1250.5. No
            // check is made on whichMeter.
            put(whichMeter, value)
        })?.optBoolean("success") == true

    /**
     * Sets the vehicle's insurance expiration ("yyyy-MM-dd"); true when the server took it.
     */
    fun changeInsuranceExpiration(assetId: Long, dateStr: String): Boolean =
        loginRepository.withLoginRetry(InsuranceExpirationUpdate(assetId, dateStr, this)) == true

    /**
     * A raw POST to a full URL, with no re-login wrapper and no catch, for callers that build
     * their own URL.
     */
    fun okHttpPost(url: String, values: ContentValues): String? = httpClient.okHttpPost(url, values)

    /**
     * The statuses the vehicle can be given: the client's list, the same for each of its vehicles.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getVehicleStatusList(assetId: Long): ArrayList<info.obvobex.startrackwebservices.models.VehicleStatus>? =
        getVehicleStatusList()?.let { ArrayList(it) }

    /**
     * The commands the asset's tracker takes; empty when they could not be loaded.
     */
    fun getCommandList(assetId: Long): ArrayList<info.obvobex.startrackwebservices.models.Command> =
        info.obvobex.startrackwebservices.models.Command.getCommandList(assetGet("/ajax/commands.php?cmd=list&vehId=$assetId"))

    /**
     * The current parameters of one command on the asset (value with its bounds); empty when they could not be
     * loaded.
     */
    fun getCommandParams(assetId: Long, commandName: String): ArrayList<info.obvobex.startrackwebservices.models.CommandParameter> {
        // Returned empty when the request fails, or when the answer lacks a success flag or a data
        // array.
        val params = ArrayList<info.obvobex.startrackwebservices.models.CommandParameter>()
        val data = assetGet("/ajax/commands.php?cmd=params&vehId=$assetId&name=${Uri.encode(commandName)}")
            ?.takeIf { it.optBoolean("success") }?.optJSONArray("data") ?: return params
        for (i in 0 until data.length()) {
            // Entries for which getCommandParam gives null are skipped, so the list can be shorter
            // than data.
            info.obvobex.startrackwebservices.models.CommandParameter.getCommandParam(data.optJSONObject(i))?.let { params.add(it) }
        }
        return params
    }

    /**
     * Sends a command with its parameters as a query fragment ("&kmph=90&grace=30"); the server's answer, or
     * IOException when it was not sent.
     */
    fun sendCommand(assetId: Long, command: info.obvobex.startrackwebservices.models.Command, params: String): String =
        commandSend(assetId, command.commandName, params) ?: throw IOException("command not sent")

    /**
     * The same with named parameters; true when the command was sent.
     */
    fun sendCommand(assetId: Long, command: String, params: Map<String, String>): Boolean =
        commandSend(assetId, command, params.entries.joinToString("") { "&${Uri.encode(it.key)}=${Uri.encode(it.value)}" }) != null

    /**
     * params is appended as it is, so it must already start with & and be URL-encoded; the map
     * variant builds it that way, e.g. {kmph=90} becomes "&kmph=90". The result is the whole
     * answer as JSON text when success is true, and null otherwise.
     */
    private fun commandSend(assetId: Long, commandName: String, params: String): String? =
        assetGet("/ajax/commands.php?cmd=send&vehId=$assetId&name=${Uri.encode(commandName)}$params")
            ?.takeIf { it.optBoolean("success") }?.toString()

    /**
     * The last [count] commands sent to the asset, newest first; empty when they could not be loaded.
     */
    fun getCommandHistory(assetId: Long, count: Int): ArrayList<info.obvobex.startrackwebservices.models.CommandHistoryItem> =
        ArrayList(answer("getCommandHistory") { service.getCommandHistoryItems(assetId, count) }?.takeIf { it.success }?.data.orEmpty())

    /**
     * GET with one re-login on an expired session; the JSON answer (also when it says no success), or null.
     */
    private fun assetGet(path: String): JSONObject? =
        json("asset") { loginRepository.withLoginRetry { httpClient.okHttpGetPath(path) } }

    /**
     * Form POST to ajax/vehicles.php?cmd=update; the JSON answer, or null when the server could not be reached.
     */
    private fun vehicleUpdate(values: ContentValues): JSONObject? =
        json("vehicle update") { httpClient.okHttpPost("https://${server.url}/ajax/vehicles.php?cmd=update", values) }

    // ---- Forms (ajax/surveys.php): definitions, completed forms and their pictures; raw JSON answers ----

    /**
     * Every form definition of the client (GET /ajax/surveys.php?cmd=list): {success, availableFormIds,
     * data: [form]}. Throws AuthErrorException on an expired session (for withLoginRetry).
     */
    fun fetchInspectionForms(): String? = surveysGet("/ajax/surveys.php?cmd=list")

    /**
     * The forms changed since an epoch second; availableFormIds still lists every form.
     */
    fun fetchInspectionForms(changedSince: Long): String? =
        surveysGet("/ajax/surveys.php?cmd=list&changed_since=$changedSince")

    /**
     * Sends a completed form (its responses JSON); the answer is {success, errorMsg,
     * pictureResponseLocators: [{id, question_id, repetition, index}]}. Null when it could not be sent.
     */
    fun uploadCompletedForm(formId: Long, jsonResponses: String, vehicleId: Long?): String? =
        surveysPost("/ajax/surveys.php?cmd=submit", ContentValues().apply {
            put("id", formId)
            put("responses", jsonResponses)
            // vehicle_id is left out when the form is not tied to a vehicle.
            vehicleId?.let { put("vehicle_id", it) }
        })

    /**
     * Sends one picture (base64 JPEG) of a completed form to the locator id the server gave for it;
     * the answer is {success, errorMsg}. Null when it could not be sent.
     */
    fun submitFormPhoto(pictureId: Long, encodedPhoto: String, formId: Long): String? =
        surveysPost("/ajax/surveys.php?cmd=picture", ContentValues().apply {
            // pictureId is the locator id from the submit answer; the form id goes as survey_id.
            put("id", pictureId)
            put("survey_id", formId)
            put("picture", encodedPhoto)
        })

    /**
     * No re-login wrapper: only IOException is caught, so other exceptions from httpClient reach
     * the caller, and the body comes back unparsed.
     */
    private fun surveysGet(path: String): String? = try {
        httpClient.okHttpGetPath(path)
    } catch (e: IOException) {
        Log.w(TAG, "forms: ${e.message}")
        null
    }

    /**
     * Same as surveysGet, for form POSTs to a path on server.
     */
    private fun surveysPost(path: String, values: ContentValues): String? = try {
        httpClient.okHttpPost("https://${server.url}$path", values)
    } catch (e: IOException) {
        Log.w(TAG, "forms: ${e.message}")
        null
    }

    companion object {
        private const val TAG = "Api"
        /**
         * Sent as the version parameter of versionCheck.
         */
        private const val APP_VERSION = "4.5.4"
    }
}
