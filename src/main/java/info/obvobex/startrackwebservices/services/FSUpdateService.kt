/*
 * Refreshes fleet status every 30 seconds while the service lives. onCreate posts the first run,
 * registers a receiver for the update-request action and publishes the service on the app. Each
 * fetch calls the API on the IO dispatcher inside a main-thread scope. It stores any result on the
 * app, broadcasts a view refresh only when data arrived, and then reschedules itself. onDestroy
 * undoes the steps of onCreate.
 */
package info.obvobex.startrackwebservices.services

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FSUpdateService : Service() {
    private val mBinder = FSBinder()

    /**
     * The handler is bound to the main looper, so every run and reschedule happens on the main
     * thread.
     */
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * MainScope runs the coroutine body on the main thread; only the withContext block leaves it.
     */
    private val scope = MainScope()

    /**
     * An explicit update broadcast fetches at once; each fetch clears the pending delayed run
     * before rescheduling, so only one refresh chain runs.
     */
    private val requestFleetStatusUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            fetchFleetStatus()
        }

    }

    private val fleetStatusUpdateRunnable = Runnable{
        fetchFleetStatus()
    }


    override fun onCreate() {
        super.onCreate()
        val app = applicationContext as StartrackApp
        handler.post(fleetStatusUpdateRunnable)

        // Because the receiver is not exported, broadcasts from other apps do not reach it.
        ContextCompat.registerReceiver(this, requestFleetStatusUpdateReceiver, IntentFilter(getString(R.string.REQUEST_UPDATE)), ContextCompat.RECEIVER_NOT_EXPORTED)
        app.fsUpdateService = this

    }

    override fun onDestroy() {
        handler.removeCallbacks(fleetStatusUpdateRunnable)
        scope.cancel()
        unregisterReceiver(requestFleetStatusUpdateReceiver)
        super.onDestroy()
    }

    inner class FSBinder: Binder(){
        fun getService(): FSUpdateService{
            return this@FSUpdateService
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    /**
     * The pending delayed run is removed first so that posting now starts no second chain.
     */
    fun requestUpdate(){
        handler.removeCallbacks(fleetStatusUpdateRunnable)
        handler.post(fleetStatusUpdateRunnable)
    }

    private fun fetchFleetStatus(){
        // The service scope is cancelled in onDestroy, so a fetch in flight does not reschedule.
        scope.launch {
            val app = applicationContext as StartrackApp

            val update = withContext(Dispatchers.IO) {
                // A null API result leaves currentVehiclesData unchanged and yields false.
                app.api.fsUpdate()?.let {
                    app.currentVehiclesData = it
                    true
                } ?: false
            }

            if (update)
                app.sendBroadcast(Intent(getString(R.string.UPDATE_VIEWS)).setPackage("info.obvobex.startrackwebservices"))
            // A fetch started by the receiver and one started by the runnable can both finish.
            // Clearing first leaves a single delayed run queued.
            handler.removeCallbacks(fleetStatusUpdateRunnable)
            handler.postDelayed(fleetStatusUpdateRunnable, UPDATE_TIME)
        }
    }


    companion object {
        /**
         * 30 × 1000 = 30000 ms.
         */
        const val UPDATE_TIME = 30 * 1000L
    }
}
