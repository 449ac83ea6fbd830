/*
 * Uploads saved form pictures in the background once a network connection exists.
 * schedulePicturesUpload packs the picture-response ids and the form id into the work input and
 * enqueues one-time work. doWork loads each row, encodes its image, submits it, and deletes the
 * row once it is handled.
 */
package info.obvobex.startrackwebservices.services

import android.content.Context
import android.net.Uri
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.Worker
import info.obvobex.formslib.utils.getEncodedBitmap
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.db.AppDb
import info.obvobex.startrackwebservices.http.ApiFormsRepository

class FormsPicturesUploadWorker(val context: Context, params: WorkerParameters): Worker(context, params) {
    override fun doWork(): Result {
        val dao = AppDb.getInstance(context).composedPictureResponseDao()
        val app = context.applicationContext as StartrackApp
        val repository = ApiFormsRepository(context, app.api)
        var result = Result.success()
        // A missing id array does nothing and returns success. An id with no stored row is
        // skipped.
        inputData.getLongArray(DATA_PICTURE_IDS)?.forEach { pictureResponseId ->
            dao.getById(pictureResponseId)?.let { pictureResponse ->
                val uri = Uri.parse(pictureResponse.uri)
                // A missing form id falls back to 0.
                val formId = inputData.getLong(DATA_FORM_ID, 0L)
                // A picture that cannot be encoded is deleted without an upload and does not
                // trigger a retry.
                context.getEncodedBitmap(uri, pictureResponse.path)?.let {
                    // A failed submit keeps its row and marks the work for retry, but the loop
                    // continues with the other ids. The retry receives the same id list, and rows
                    // already deleted drop out through the null lookup.
                    if (repository.submitFormPhoto(pictureResponse.pictureId, it, formId).success)
                        dao.delete(pictureResponse)
                    else
                        result = Result.retry()
                } ?: dao.delete(pictureResponse)
            }
        }
        return result
    }

    companion object {
        private const val DATA_PICTURE_IDS = "data_picture_ids"
        private const val DATA_FORM_ID = "data_form_id"

        fun schedulePicturesUpload(context: Context, ids: List<Long>, formId: Long) {
            val work = OneTimeWorkRequest.Builder(FormsPicturesUploadWorker::class.java)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
                .setInputData(Data.Builder()
                    .putLongArray(DATA_PICTURE_IDS, ids.toLongArray())
                    .putLong(DATA_FORM_ID, formId)
                    .build()
                )
                .build()

            // enqueue is not unique, so each call queues a separate upload job.
            WorkManager.getInstance(context).enqueue(work)
        }
    }
}
