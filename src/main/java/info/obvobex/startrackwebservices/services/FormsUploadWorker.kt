/*
 * Uploads one completed form in the background through WorkManager. scheduleFormUpload enqueues a
 * one-time request that carries the form's database id, and doWork loads that row, sends it and
 * decides what to keep. When the server returns picture locators, storePictureResponses groups
 * them by question, combines them with the form's saved responses and stores the result. The new
 * row ids then go to FormsPicturesUploadWorker; otherwise the form row is deleted. A failed send
 * makes WorkManager retry the whole worker.
 */
package info.obvobex.startrackwebservices.services

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import info.obvobex.formslib.models.FormResponse
import info.obvobex.formslib.models.PictureResponse
import info.obvobex.formslib.utils.FormUtils
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.db.AppDb
import info.obvobex.startrackwebservices.db.CompletedForm
import info.obvobex.startrackwebservices.http.ApiFormsRepository

class FormsUploadWorker(
        val context: Context,
        params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {

        val dao = AppDb.getInstance(context).completedFormDao()
        val app = context.applicationContext as StartrackApp

        val formsRepository = ApiFormsRepository(context, app.api)

        // The id comes from the input data written by scheduleFormUpload; if that key is missing,
        // -1 is used as the lookup id.
        val form = dao.getByDatabaseId(inputData.getLong(DATA_FORM_ID, -1))

        val response = formsRepository.sendCompletedForm(form)

        // A failure returns Result.retry, so WorkManager runs doWork again later and reads the
        // form from the database afresh.
        return if (response.success) {
            if (!response.pictureResponseLocators.isNullOrEmpty()) {
                // In this branch the form row is not deleted; its id is passed on together with
                // the ids of the newly stored picture rows.
                val dbIds = storePictureResponses(form, response.pictureResponseLocators)

                FormsPicturesUploadWorker.schedulePicturesUpload(
                    context = context,
                    ids = dbIds,
                    formId = form.id
                )
            } else {
                // If there are no pictures then there is no need to keep the form data in SQLite
                dao.delete(form)
            }
            Result.success()
        } else {

            // Something went wrong, try again later
            Result.retry()
        }
    }

    private fun storePictureResponses(
        form: CompletedForm,
        photoInfos: List<PictureResponse>
    ): List<Long> {
        val dao = AppDb.getInstance(context).composedPictureResponseDao()

        // Parses the form's stored JSON answers to get the response stack that the server's
        // picture locators are matched against.
        val formResponse = Gson().fromJson<FormResponse>(form.jsonResponses, FormResponse::class.java)
        val responseStack = formResponse.responseStack

        // Groups locators by question_id and keeps the order in which questions first appear; e.g.
        // locators for questions 5, 7, 5 give {5: [first, third], 7: [second]}.
        val photoInfoMap = LinkedHashMap<Long, MutableList<PictureResponse>>()

        photoInfos.forEach { photoInfo ->
            val photos = photoInfoMap.getOrPut(photoInfo.question_id, { arrayListOf() })
            photos.add(photoInfo)
        }
        val composedPicturesResponses = FormUtils.mapPhotoInfoToPictureResponse(responseStack, photoInfoMap)

        // TODO: check the insert result
        return dao.insert(composedPicturesResponses)
    }

    companion object {
        const val DATA_FORM_ID = "data_form_id"

        fun scheduleFormUpload(
            context: Context,
            formId: Long
        ) {
            // The CONNECTED constraint keeps the request from running until a network connection
            // is available.
            val workRequest = OneTimeWorkRequestBuilder<FormsUploadWorker>()
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
                .setInputData(Data.Builder().putLong(DATA_FORM_ID, formId).build())
                .build()

            WorkManager.getInstance(context).enqueue(workRequest)
        }
    }
}
