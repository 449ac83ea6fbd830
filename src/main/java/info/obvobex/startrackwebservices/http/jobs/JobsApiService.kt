/*
 * Declares the Retrofit endpoints for jobs and their reference data. Each method only builds a
 * Call, which the caller runs, for example through callStsaApi.
 */
package info.obvobex.startrackwebservices.http.jobs

import info.obvobex.apirepository.model.ApiProduct
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * The jobs calls of the server; dates are epoch seconds and jobs are sent as form fields.
 */
interface JobsApiService {

    @GET("api/jobs")
    fun fetchJobsBetweenDate(@Query("from") from: Long, @Query("to") to: Long): Call<FetchJobListResponse>

    @GET("api/job")
    fun fetchJobById(@Query("id") id: Long): Call<FetchJobResponse>

    @FormUrlEncoded
    @POST("api/job")
    fun createJob(@FieldMap job: Map<String, String>): Call<CreateJobResponse>

    /**
     * The id goes in the query string and the job's fields go in the form body.
     */
    @FormUrlEncoded
    @PUT("api/job")
    fun updateJob(@Query("id") id: Long, @FieldMap job: Map<String, String>): Call<EditJobResponse>

    @GET("api/job/statuses")
    fun fetchJobStatuses(): Call<JobStatusesResponse>

    @GET("api/job/types")
    fun fetchJobTypes(): Call<JobTypeListResponse>

    /**
     * Unlike the other calls, products come back as a bare list without the success envelope.
     */
    @GET("api/products")
    fun fetchProducts(): Call<List<ApiProduct>>

    @GET("api/job/custom-fields-schema")
    fun fetchCustomFieldsSchema(): Call<JobCustomFieldsSchemaResponse>
}
