/*
 * Refreshes the locally stored user list from the server inside a foreground service. exec decides
 * whether to start the service by comparing the stored last-update timestamp with the clock.
 * onHandleIntent then fetches users through the app's API repository and passes the data of a
 * successful response to the database repository. The notification and its id are supplied to the
 * base class for the foreground run.
 */
package info.obvobex.startrackwebservices.services

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import kotlinx.coroutines.runBlocking
import org.jetbrains.anko.intentFor

class UsersDownloadService : NotificationDownloadService("UsersDownloadService") {

    override fun buildNotification(): Notification {
        return buildDownloadNotification(R.string.downloading_users)
    }

    override fun getNotificationId(): Int =
        8002

    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        Log.d("DownloadService", "UsersDownloadService started")

        val app = applicationContext as StartrackApp

        // runBlocking holds the calling thread until the fetch and the store finish. Any exception
        // is only printed, so a failed download leaves the stored users unchanged.
        runBlocking {
            try {
                val apiUsersRepository = app.usersApiRepository
                val resp = apiUsersRepository.fetchUsers()
                if (resp.success) {
                    val dbUsersRepository = app.usersRepository
                    dbUsersRepository.updateUsers(resp.data)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    companion object {
        private const val ONE_MINUTE = 60000L

        /**
         * force bypasses the one-minute throttle. Example: a last update 30,000 ms ago gives
         * 30,000 < 60,000, so the start is skipped. At 60,000 ms or more, the service is started.
         */
        fun exec(context: Context, force: Boolean = false) {
            val app = context.applicationContext as StartrackApp
            val dbUsersRepository = app.usersRepository
            val users_last_update = dbUsersRepository.lastUpdateTimestamp
            val current_time = System.currentTimeMillis()

            // Skip the download if the users were refreshed less than a minute ago
            if (force || (current_time - users_last_update) >= ONE_MINUTE)
                ContextCompat.startForegroundService(
                    context,
                    context.intentFor<UsersDownloadService>()
                )
            else
                Log.d("DownloadService", "UsersDownloadService skipped")
        }
    }
}
