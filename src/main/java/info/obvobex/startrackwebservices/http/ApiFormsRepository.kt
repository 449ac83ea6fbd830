/*
 * Downloads inspection form summaries into the local form database, and uploads completed forms
 * and their photos. downloadForms chooses between a full and an incremental fetch using a
 * changed-since timestamp and a one-time download-version flag in shared preferences. It calls
 * getForms through the login-retry wrapper and prunes local forms the server no longer lists. If
 * incremental results leave locally missing forms unreturned, it falls back to a full fetch. The
 * upload calls parse the server reply with Gson and return a failure object when parsing throws.
 */
package info.obvobex.startrackwebservices.http

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import info.obvobex.formslib.models.FormSummary
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.db.AppDb
import info.obvobex.startrackwebservices.db.CompletedForm
import info.obvobex.startrackwebservices.db.DbFormsRepository

import java.io.IOException

import kotlinx.coroutines.runBlocking

import org.json.JSONException
import org.json.JSONObject

class ApiFormsRepository(val context: Context, val api: Api) {
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }

    /**
     * This is kept in the app's private preferences and reads 0 when never set, which
     * isFullFormsDownloadRequired treats as needing a full download.
     */
    var formsChangedDate: Long
        get() {
            return preferences.getLong(PREF_FORMS_CHANGED_DATE, 0)
        }
        set(value) {
            preferences.edit().putLong(PREF_FORMS_CHANGED_DATE, value).apply()
        }

    // A new download version flag forces one full download and clears the previous version's flag
    fun isFullFormsDownloadRequired(): Boolean {
        var doFullFormsDownload: Boolean
        // The flag defaults to true, so the first call under a new version key reports a full
        // download. Writing it false sends later calls to the date check instead.
        if (preferences.getBoolean(FORMS_DOWNLOAD_VERSION_NAME, true)) {
            preferences.edit {
                this.putLong(PREF_FORMS_CHANGED_DATE, 0)
                putBoolean(FORMS_DOWNLOAD_VERSION_NAME, false)
                remove("$FORMS_DOWNLOAD_VERSION_PREFIX-1")
            }
            doFullFormsDownload = true
        } else {
            doFullFormsDownload = formsChangedDate <= 0
        }
        return doFullFormsDownload
    }

    /**
     * A null result from the login-retry call gives a failed, empty response. Available ids are
     * collected even when success is false, but summaries only on success. Ids that don't parse as
     * Long are skipped one at a time, and a JSON error keeps whatever was gathered so far.
     */
    fun getForms(changedSince: Long): FormsResponse {
        val availableFormIds = ArrayList<Long>()
        val formSummaries = ArrayList<FormSummary>()
        var success = false

        try {
            val json = api.loginRepository.withLoginRetry {
                // A changedSince of 0 or less asks for every form rather than only those changed
                // since that time.
                if (changedSince > 0) api.fetchInspectionForms(changedSince) else api.fetchInspectionForms()
            } ?: return FormsResponse(false, availableFormIds, formSummaries)
            
            val jjson = JSONObject(json)
            success = jjson.optBoolean("success")

            try {
                jjson.optJSONArray("availableFormIds")?.let { availFormIds ->
                    (0 until availFormIds.length()).forEach { i ->
                        try {
                            availableFormIds.add(availFormIds[i].toString().toLong())
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }
                    }
                }

                jjson.optJSONArray( "data")?.let {
                    if (success) formSummaries.addAll(FormSummary.fromData(it))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return FormsResponse(success, availableFormIds, formSummaries)
    }

    /**
     * Any exception while parsing the reply with Gson yields a failure response with both optional
     * fields null.
     */
    fun sendCompletedForm(form: CompletedForm): FormsUploadResponse {
        var response = api.loginRepository.withLoginRetry {
            api.uploadCompletedForm(form.id, form.jsonResponses, form.vehicleId)
        }
        return try {
            api.gson.fromJson(response, FormsUploadResponse::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            FormsUploadResponse(
                false,
                null, null
            )
        }
    }

    /**
     * A reply that Gson can't parse yields a default StsaApiResponse.
     */
    fun submitFormPhoto(pictureId: Long, encodedPhoto: String, formId: Long): StsaApiResponse {
        var response = api.loginRepository.withLoginRetry {
            api.submitFormPhoto(pictureId, encodedPhoto, formId)
        }
        return try {
            api.gson.fromJson(response, StsaApiResponse::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            StsaApiResponse()
        }
    }

    fun downloadForms(dbFormsRepository: DbFormsRepository): Boolean {
        var success = false
        // This is taken once, in seconds, before any attempt, so both passes store the same fetch
        // time.
        var fetchDate: Long = System.currentTimeMillis() / 1000
        var changedSince: Long = if (isFullFormsDownloadRequired()) 0 else formsChangedDate

        // There are at most two passes. The second runs only after an IOException, or after an
        // incremental pass leaves locally missing ids unreturned.
        for (i in 0..1) {
            try {
                val response = getForms(changedSince)
                success = response.success
                if (success) {
                    if (changedSince > 0) {
                        // Local forms whose ids the server no longer lists are deleted before the
                        // check for gaps.
                        dbFormsRepository.deleteFormsNotInIdList(response.availableFormIds)

                        val missingIds = findMissingIds(context, response.availableFormIds)
                        // For example, suppose the server lists ids 1, 2 and 3, local storage
                        // holds 1 and 2, and the reply carries only form 2. Id 3 is then missing
                        // and unreturned, so the loop retries with changedSince 0.
                        if (shouldRequestAllForms(missingIds, response.forms)) {
                            changedSince = 0
                            continue
                        }
                    }

                    if (response.forms.isNotEmpty()) {
                        // runBlocking calls the suspending updateForms and blocks the calling
                        // thread until it finishes.
                        runBlocking {
                            dbFormsRepository.updateForms(response.forms, fetchDate)
                        }
                    }
                }
                // Any pass that doesn't request a retry ends the loop, whether it succeeded or
                // not.
                break
            } catch (e: IOException) {
                e.printStackTrace()
                continue;
            }
        }
        return success
    }

    // True when some locally missing form id is absent from the returned summaries
    private fun shouldRequestAllForms(missingIds: List<Long>, forms: List<FormSummary>) : Boolean {
        return missingIds.any { missingId -> forms.none { it.serverID == missingId } }
    }

    private fun findMissingIds(context: Context, newIds: List<Long>): List<Long> {
        // For example, new ids 4, 5 and 6 against stored ids 4 and 6 give 5.
        val oldIds = AppDb.getInstance(context).formDao().idList()
        return newIds.filter { oldIds.contains(it).not() }
    }

    companion object {
        private const val PREF_FORMS_CHANGED_DATE = "forms_changed_date"

        private const val FORMS_DOWNLOAD_VERSION_PREFIX = "requires_poi_download_"
        private const val FORMS_DOWNLOAD_VERSION_NUMBER = 0
        /**
         * Changing the version number produces a new key that reads as the default true, which
         * forces one full download.
         */
        private const val FORMS_DOWNLOAD_VERSION_NAME = FORMS_DOWNLOAD_VERSION_PREFIX + FORMS_DOWNLOAD_VERSION_NUMBER

        /**
         * The context's application context must be StartrackApp, or the cast throws.
         */
        fun instance(context: Context): ApiFormsRepository {
            return ApiFormsRepository(context, (context.applicationContext as StartrackApp).api)
        }
    }
}
