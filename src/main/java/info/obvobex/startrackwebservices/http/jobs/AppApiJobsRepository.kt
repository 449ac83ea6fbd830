/*
 * Sends and fetches jobs and related reference data over Retrofit, with every request going
 * through LoginRepository so that login handling stays in one place. Create and update run inside
 * execAndHandleExceptions, which turns failures into SendResult values that tell the caller
 * whether to retry later or to act by hand. The assigned-jobs fetch returns null on any error, and
 * the product fetch returns an empty list. The other fetches return the response data directly and
 * let exceptions reach the caller.
 */
package info.obvobex.startrackwebservices.http.jobs

import com.google.gson.JsonParseException

import info.obvobex.apirepository.ApiJobsRepository
import info.obvobex.apirepository.model.ApiJob
import info.obvobex.apirepository.model.ApiProduct
import info.obvobex.apirepository.model.SendResult
import info.obvobex.apirepository.toMap
import info.obvobex.startrackwebservices.http.Api
import info.obvobex.startrackwebservices.http.LoginRepository
import info.obvobex.startrackwebservices.http.NotRetryableHttpException
import info.obvobex.startrackwebservices.http.RetryableHttpException
import info.obvobex.startrackwebservices.http.UnauthorizedException
import info.obvobex.startrackwebservices.models.Server

import java.io.IOException
import java.util.Calendar

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

import timber.log.Timber

class AppApiJobsRepository(
    server: Server,
    okHttpClient: OkHttpClient,
    private val loginRepository: LoginRepository,
) : ApiJobsRepository {

    /**
     * Retrofit tries converter factories in the order they are added, so the scalars converter is
     * checked before Gson for plain string bodies.
     */
    private val service: JobsApiService = Retrofit.Builder()
        .baseUrl("https://" + server.url)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .client(okHttpClient)
        .build()
        .create(JobsApiService::class.java)

    override fun createJob(job: ApiJob): SendResult =
        execAndHandleExceptions {
            val map: Map<String, String> = job.toMap()
            val res =
                loginRepository.callStsaApi(
                    makeCall = { service.createJob(map) },
                )
            if (res.success) {
                SendResult(SendResult.Type.SUCCESS, objectId = res.data.id)
            } else {
                // A non-success response on create, with no exception thrown, gives FAIL_MANUAL
                // without a message, unlike update, which gives FAIL_BACKOFF with the server's
                // message.
                SendResult(SendResult.Type.FAIL_MANUAL)
            }
        }

    override suspend fun fetchJobsAssignedToMe(changedDate: Long): List<ApiJob>? =
        try {
            val res =
                loginRepository.callStsaApi(
                    makeCall = {
                        // Jobs from 30 days back to 15 days ahead, in epoch seconds
                        val midnight = Calendar.getInstance().atMidnight()
                        val from = midnight.removeDays(30)
                        val to = midnight.addDays(15)
                        service.fetchJobsBetweenDate(
                            from.timeInMillis / 1000,
                            to.timeInMillis / 1000,
                        )
                    },
                )
            res.data
        } catch (e: Exception) {
            // Every exception, auth errors included, ends here as null, so a caller can't tell a
            // network failure from a rejected login.
            e.printStackTrace()
            null
        }

    override fun updateJob(job: ApiJob): SendResult =
        execAndHandleExceptions {
            val id = job.id
            // A job with no id can't be addressed on the server, so it is reported as FAIL_MANUAL
            // without any request being made.
            if (id != null) {
                val map: Map<String, String> = job.toMap(true)
                val res =
                    loginRepository.callStsaApi(
                        makeCall = { service.updateJob(id, map) },
                    )
                if (res.success) {
                    SendResult(SendResult.Type.SUCCESS, objectId = res.data.id)
                } else {
                    // The fallback text is used only when the server sends no errorMsg.
                    SendResult(SendResult.Type.FAIL_BACKOFF, res.errorMsg ?: "Error from server")
                }
            } else {
                SendResult(SendResult.Type.FAIL_MANUAL)
            }
        }

    /**
     * Exception types not caught below, such as Api.AuthErrorException, are not turned into a
     * SendResult and reach the caller. A null exception message becomes an empty string.
     */
    private fun execAndHandleExceptions(block: () -> SendResult): SendResult =
        try {
            block()
        } catch (_: DuplicateResponseException) {
            SendResult(SendResult.Type.SUCCESS)
        } catch (e: RetryableHttpException) {
            Timber.w(e, "RetryableHttpException")
            SendResult(
                SendResult.Type.FAIL_BACKOFF,
                e.message ?: "",
            )
        } catch (e: NotRetryableHttpException) {
            Timber.w(e, "NotRetryableHttpException")
            SendResult(
                SendResult.Type.FAIL_MANUAL,
                e.message ?: "",
            )
        } catch (e: IOException) {
            Timber.w(e, "IOException")
            SendResult(SendResult.Type.FAIL_BACKOFF, e.message ?: "")
        } catch (e: JsonParseException) {
            Timber.w(e, "JsonParseException")
            SendResult(
                SendResult.Type.FAIL_BACKOFF,
                e.message ?: "",
            )
        }

    /**
     * Nothing is caught here, so any exception thrown by callStsaApi goes straight to the caller.
     */
    override fun fetchById(id: Long): ApiJob {
        val res =
            loginRepository.callStsaApi(
                makeCall = { service.fetchJobById(id) },
            )
        return res.data
    }

    @Throws(Api.AuthErrorException::class, UnauthorizedException::class, IOException::class)
    fun fetchStatuses() =
        loginRepository.callStsaApi(
            makeCall = { service.fetchJobStatuses() },
        )

    @Throws(Api.AuthErrorException::class, UnauthorizedException::class, IOException::class)
    fun fetchTypes(): JobTypeListResponse =
        loginRepository.callStsaApi(
            makeCall = { service.fetchJobTypes() },
        )

    fun fetchProducts(): List<ApiProduct> =
        loginRepository.withLoginRetry {
            try {
                val response = service.fetchProducts().execute()
                if (response.isSuccessful) {
                    response.body()
                } else if (response.code() == 401) {
                    // A 401 is turned into AuthErrorException so that withLoginRetry sees an auth
                    // failure instead of a null result.
                    throw Api.AuthErrorException()
                } else {
                    null
                }
            } catch (e: Api.AuthErrorException) {
                throw e
            } catch (e: Exception) {
                Timber.e(e, "Failed to fetch products")
                null
            }
        } ?: emptyList()

    fun fetchPoisJsonSchema(): JobCustomFieldsSchemaResponse =
        loginRepository.callStsaApi(
            makeCall = { service.fetchCustomFieldsSchema() },
        )
}
