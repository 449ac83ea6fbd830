/*
 * Refreshes the driver list about once a minute while a user is logged in. onCreate publishes the
 * service on the application object and runs the first fetch. Each fetch runs in a coroutine,
 * stores a non-null result on the app, sends a package-scoped broadcast, and then queues the next
 * run on the handler. requestUpdate cancels any fetch in progress and queues an immediate run.
 * onDestroy removes the queued run and cancels the job.
 */
package info.obvobex.startrackwebservices.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DriversUpdateService : Service() {
    companion object {
        /**
         * 1 × 60 × 1000 = 60000 ms, which is one minute.
         */
        private const val UPDATE_TIME = 1 * 60 * 1000L
    }

    private val handler = android.os.Handler()
    private val binder = DriversBinder()
    private val driverUpdateJob: CompletableJob = Job()
    private val driverUpdateScope= CoroutineScope(Dispatchers.IO + driverUpdateJob)
    private val driverUpdateTask= Runnable {
        updateDrivers()
    }


    override fun onCreate() {
        val app = applicationContext as StartrackApp

        app.driversUpdateService = this
        updateDrivers()
    }

    override fun onDestroy() {
        handler.removeCallbacks(driverUpdateTask)
        driverUpdateJob.cancel()
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    fun requestUpdate(){
        // Cancel only the running update so the scope stays usable
        driverUpdateJob.cancelChildren()
        handler.removeCallbacks(driverUpdateTask)
        handler.post(driverUpdateTask)
    }


    private fun updateDrivers(){
        driverUpdateScope.launch {
            val app = applicationContext as StartrackApp

            // A logged-out user ends the coroutine before the delayed post, so the cycle stops
            // until requestUpdate starts it again.
            if (!app.isLoggedIn)
                return@launch

            val list = withContext(Dispatchers.IO) {
                app.api.fetchDriverList()
            }

            // A null list keeps the previous driver list and sends no broadcast, but the next run
            // is still scheduled.
            list?.let {
                app.driversList = it
                app.sendBroadcast(Intent(getString(R.string.REQUEST_DRIVERS_UPDATE)).setPackage("info.obvobex.startrackwebservices"))
            }

            handler.postDelayed(driverUpdateTask, UPDATE_TIME)
        }
    }

    inner class DriversBinder : Binder(){

    }

}
