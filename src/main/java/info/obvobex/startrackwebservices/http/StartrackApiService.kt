/*
 * Retrofit interface declaring the server's HTTP endpoints; each method returns a Call that the
 * caller must execute or enqueue before anything is sent. Paths with no leading slash resolve
 * under the base URL's path, while those starting with "/" (the POI list and single-POI routes)
 * resolve from the host root and drop any base path. It mixes ajax PHP scripts, which pick a
 * command through the cmd query, with REST routes under api/. POSTs use @FormUrlEncoded, so @Field
 * values travel in the form body and @Query values stay in the URL.
 */
package info.obvobex.startrackwebservices.http

import info.obvobex.formslib.repository.FormsListResponse
import info.obvobex.startrackwebservices.http.models.AddressResponse
import info.obvobex.startrackwebservices.http.models.ApiPreferencesResponse
import info.obvobex.startrackwebservices.http.models.ApiVehicleTagsResponse
import info.obvobex.startrackwebservices.http.models.AssetEventsResponse
import info.obvobex.startrackwebservices.http.models.CustomEventReasonsResponse
import info.obvobex.startrackwebservices.http.models.DriversResponse
import info.obvobex.startrackwebservices.http.models.TrackerUserStatusesResponse
import info.obvobex.startrackwebservices.http.models.UpdateDriverApiResponse
import info.obvobex.startrackwebservices.http.models.UsersResponse
import info.obvobex.startrackwebservices.http.models.VehicleStatusListResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface StartrackApiService {

	/**
	 * Retrofit writes each Double with toString, so latitude 51.5 and longitude -0.12 give
	 * api/address/51.5/-0.12.
	 */
	@GET("api/address/{latitude}/{longitude}")
	fun getAddress(@Path("latitude") latitude: Double, @Path("longitude") longitude: Double): Call<AddressResponse>

	@GET("ajax/namedPlaceGroups.php?cmd=list")
	fun getPoiGroups(): Call<PoiGroupsResponse>

	/**
	 * Same URL as the overload above plus changed_since; changedSince 42 appends &changed_since=42
	 * after cmd=list.
	 */
	@GET("ajax/namedPlaceGroups.php?cmd=list")
	fun getPoiGroups(@Query("changed_since") changedSince: Long): Call<PoiGroupsResponse>

	@GET("/api/pois?fields=$API_POI_FIELDS")
	fun getPois(@Query("page_size") pageSize: Int, @Query("page_num") page: Int): Call<PoisResponse>

	/**
	 * Same as the paged overload, with changed_since added after page_num.
	 */
	@GET("/api/pois?fields=$API_POI_FIELDS")
	fun getPois(@Query("page_size") pageSize: Int, @Query("page_num") page: Int, @Query("changed_since") changedSince: Long): Call<PoisResponse>

	@GET("/api/poi/{id}")
	fun getSinglePoi(@Path("id") id: Long): Call<SinglePoiResponse>

	@GET("api/poi/custom-fields-schema")
	fun getPoisJsonSchema(): Call<PoisJsonSchemaResponse>

	@GET("api/vehicle/{id}/location/history?up_to=&page_size=10&page_num=0")
	fun getAssetEvents(
		@Path("id") id: Long,
		@Query("up_to") isoDateStr: String?,
		@Query("page_size") pageSize: Int,
		@Query("page_num") pageNum: Int): Call<AssetEventsResponse>

	@GET("ajax/surveys.php?cmd=list")
	fun fetchNormalForms(): Call<FormsListResponse>

	@GET("ajax/cmdHist.php")
	fun getCommandHistoryItems(@Query("vehId") vehicleId: Long,
							   @Query("pLen") pageLength: Int): Call<CommandHistoryItemsResponse>

	@GET("ajax/app/tracker.php?cmd=getCustomEventReasons")
	fun getCustomEventsReasons(): Call<CustomEventReasonsResponse>

	@GET("ajax/prefs.php?mobile=1")
	fun getPreferences(): Call<ApiPreferencesResponse>

	@GET("ajax/app/users.php?cmd=get")
	fun getUsers(): Call<UsersResponse>

	@GET("api/tracker/user/status")
	fun getTrackerUserStatuses(): Call<TrackerUserStatusesResponse>

	@FormUrlEncoded
	@POST("ajax/users.php?cmd=update")
	fun uploadUserPhoto(@Query("id") userId: Long, @Field("picture") encodedBitmap: String?): Call<StsaApiResponse>

	/**
	 * A support ticket; a null vehicle_id (left out) makes it a system report.
	 */
	@FormUrlEncoded
	@POST("ajax/tickets.php?cmd=create")
	fun createTicket(@Field("vehicle_id") vehicleId: Long?, @Field("text") text: String,
					 @Field("image1") image1: String?, @Field("image2") image2: String?): Call<StsaApiResponse>

	@GET("api/vehicles/status")
	fun getVehicleStatuses(): Call<VehicleStatusListResponse>

	@GET("api/job/custom-fields-schema")
	fun getJobsJsonSchema(): Call<JobsJsonSchemaResponse>

	@GET("ajax/app/vehicleTags.php?cmd=get")
	fun getVehicleTags(): Call<ApiVehicleTagsResponse>

	@GET("api/drivers")
	fun getDrivers(): Call<DriversResponse>

	/**
	 * Assign and unassign use the same drivers.php script, chosen by cmd, and both post vehId as a
	 * form field.
	 */
	@FormUrlEncoded
	@POST("ajax/drivers.php?cmd=assign")
	fun setDriver(@Field("vehId") assetId: Long, @Field("drvId") driverId: Long): Call<StsaApiResponse>

	@FormUrlEncoded
	@POST("ajax/drivers.php?cmd=unassign")
	fun resetDriver(@Field("vehId") assetId: Long): Call<StsaApiResponse>

	/**
	 * The expiry goes as "yyyy-MM-dd".
	 */
	@FormUrlEncoded
	@POST("ajax/drivers.php?cmd=update")
	fun updateDriver(@Query("id") driverId: Long,
					 @Field("fn") firstName: String,
					 @Field("ln") lastName: String,
					 @Field("m") mobile: String,
					 @Field("l") license: String,
					 @Field("le") licenseExpiration: String): Call<UpdateDriverApiResponse>

	/**
	 * Shares updateDriver's URL and response type but posts only picture instead of the name,
	 * mobile and license fields.
	 */
	@FormUrlEncoded
	@POST("ajax/drivers.php?cmd=update")
	fun updateDriverPhoto(@Query("id") driverId: Long, @Field("picture") encodedBitmap: String): Call<UpdateDriverApiResponse>

	companion object {
		private const val API_POI_FIELDS = "id,name,use_as_address,y,x,corners,radius,type,contact,url,is_round,address,deactivated,group_id,custom_fields,user_ids,poi_group_name,address"
	}
}
