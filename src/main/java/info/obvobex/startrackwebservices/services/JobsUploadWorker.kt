/*
 * Uploads one locally edited job to the API in the background through WorkManager, then passes the
 * outcome on to the job's history event, the job row and the job's completed forms.
 * scheduleJobsUpload tags each request with the job's local id, cancels earlier work under that
 * tag and enqueues a new request that waits for a network connection. doWork loads the job through
 * the DAO and maps the send result onto success, retry or failure. On success the job is stored
 * with its remote id, and every completed form of that local job is given that id and queued for
 * its own upload.
 */
package info.obvobex.startrackwebservices.services

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.Worker
import androidx.work.WorkerParameters
import info.obvobex.apirepository.model.SendResult
import info.obvobex.startrackwebservices.app.CrashReporting
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.db.AppDb
import info.obvobex.startrackwebservices.db.CompletedFormDao
import info.obvobex.startrackwebservices.db.HistoryEventDao
import info.obvobex.startrackwebservices.db.JobEntity
import info.obvobex.startrackwebservices.db.JobsDao
import info.obvobex.startrackwebservices.db.toApiJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JobsUploadWorker(val context: Context, params: WorkerParameters):
    Worker(context, params) {

    private val db = AppDb.getInstance(context)
    private val jobsDao = db.jobsDao()
    private val eventsDao = db.historyEventDao()
    private val completedFormDao = db.completedFormDao()

    companion object {
        private const val KEY_JOB_ID = "key_job_id"
        private const val TAG = "jobs_upload_worker_tag"

        // Synchronized, so two calls cannot interleave their cancel and enqueue steps.
        @Synchronized
        fun scheduleJobsUpload(context: Context, jobLocalId: Long) {
            val workManager = WorkManager.getInstance(context)
            // Per-job tag: local id 42 gives jobs_upload_worker_tag_42, so only that job's earlier
            // work is cancelled and replaced.
            val tag = "${TAG}_$jobLocalId"

            // Report and cancel any pending worker for this jobLocalId
            checkPendingWorkers(workManager, tag)

            val request = OneTimeWorkRequest.Builder(JobsUploadWorker::class.java)
                .addTag(tag)
                .setInputData(Data.Builder().putLong(KEY_JOB_ID, jobLocalId).build())
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
                .build()
            workManager.enqueue(request)
        }

        private fun checkPendingWorkers(workManager: WorkManager, tag: String) {
            // The coroutine only reports, and launch returns at once, so cancelAllWorkByTag below
            // is issued without waiting for the query to finish.
            MainScope().launch {
                val pendingWorkers = withContext(Dispatchers.IO) {
                    val queryBuilder = WorkQuery.Builder.fromTags(listOf(tag))
                        .addStates(listOf(WorkInfo.State.ENQUEUED))
                    val query = queryBuilder.build()
                    workManager.getWorkInfos(query).get()
                }
                if(pendingWorkers.isNotEmpty()) {
                    val exception = WarningException(
                        "${pendingWorkers.size} JobUploadWorker instance(s) pending to be cancelled. " +
                                "Tag = $tag. " +
                                "This might happen when the user edits a Job that isn't synced " +
                                "(maybe due to a lack of internet connection).")
                    CrashReporting.log(exception)
                }
            }
            workManager.cancelAllWorkByTag(tag)
        }
    }

    override fun doWork(): Result {
        val jobLocalId = inputData.getLong(KEY_JOB_ID, -1L)
        // A null from the DAO, which includes a lookup with the -1 default when no id was passed,
        // ends the work as success so WorkManager does not run it again.
        val job = jobsDao.getByLocalIdWithPendingUpdate(jobLocalId) ?: return Result.success()
        val sendResult = sendJob(job)
        return when (sendResult) {
            SendResult.Type.SUCCESS -> Result.success()
            // retry lets WorkManager rerun the work later with backoff, while failure ends it for
            // good.
            SendResult.Type.FAIL_BACKOFF -> Result.retry()
            SendResult.Type.FAIL_MANUAL -> Result.failure()
        }
    }

    private fun sendJob(job: JobEntity): SendResult.Type {
        val app = context.applicationContext as StartrackApp
        val jobsRepository = app.apiJobsRepository_2

        val result = when {
            // Jobs without a valid remote ID (-1 or null) are created, the rest are updated
            job.id==-1L -> jobsRepository.createJob(job.toApiJob())
            job.id==null -> jobsRepository.createJob(job.toApiJob())
            else -> jobsRepository.updateJob(job.toApiJob())
        }

        if(result.type == SendResult.Type.SUCCESS) {
            // A historyEventId of -1 means no event is linked. Otherwise the event status is set
            // to 0 on success and to 1 on failure.
            if(job.historyEventId != -1L)
                eventsDao.updateStatus(job.historyEventId, 0)
            job.id = result.objectId
            job.pendingUpdate = false
            jobsDao.update(job)
            // Forms saved before the job had a remote id receive it here first. Only after that
            // are they scheduled, so each form upload reads the updated job id.
            completedFormDao.updateJobIdOfFormsByLocalJobId(job.localId, job.id)
            completedFormDao.getByLocalJobId(job.localId).forEach {
                FormsUploadWorker.scheduleFormUpload(context, it.dbId)
            }
        } else {
            if(job.historyEventId != -1L)
                eventsDao.updateStatus(job.historyEventId, 1)
        }

        return result.type
    }
}
