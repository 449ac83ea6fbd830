/*
 * Downloads forms from the API repository into the database repository through a foreground
 * service. exec throttles these downloads using the repository's forms-changed time.
 * onHandleIntent performs the download itself.
 */
package info.obvobex.startrackwebservices.services

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.db.DbFormsRepository
import info.obvobex.startrackwebservices.http.ApiFormsRepository
import org.jetbrains.anko.intentFor

class FormsDownloadService : NotificationDownloadService("FormsDownloadService") {
    companion object {
        //5 minutes
        private const val FIVE_MINUTES = 300000L

        fun exec(context: Context, force: Boolean = false) {
            val repository = ApiFormsRepository.instance(context)
            val formsChangedMillis = repository.formsChangedDate
            val currentTime = System.currentTimeMillis()

            // If forms changed 120000 ms ago, 120000 < 300000, so the download is skipped. force
            // bypasses the check. A changed time later than now gives a negative difference and is
            // also skipped.
            if (!force && currentTime - formsChangedMillis < FIVE_MINUTES)
                Log.d("DownloadService", "FormsDownloadService skipped")
            else {
                // The service is started as a foreground service, so it shows the notification
                // built below with the downloading-forms text.
                ContextCompat.startForegroundService(context, context.intentFor<FormsDownloadService>())
            }
        }
    }

    override fun buildNotification(): Notification = buildDownloadNotification(R.string.downloading_forms)

    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        Log.d("DownloadService", "FormsDownloadService started")
        ApiFormsRepository.instance(applicationContext).
            downloadForms(DbFormsRepository.instance(applicationContext))
    }

    override fun getNotificationId(): Int = 8003
}
