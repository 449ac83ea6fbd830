/*
 * Registers itself as a broadcast receiver while the observed lifecycle is resumed and unregisters
 * on pause, so logout broadcasts are handled only in that window. The same string serves as both
 * the filter's action and the permission a sender must hold, and the receiver is exported so other
 * apps can reach it. On receipt it calls logout() and then onLogoutReceived() on the Application,
 * provided it implements both LogoutRepository and AuthApiClient; otherwise the broadcast is
 * ignored.
 */
package info.obvobex.lib.auth.logout

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import info.obvobex.lib.auth.AuthApiClient

/**
 * Listens for logout requests sent from other applications and processes them into the application where it is instantiated
 */
class LogoutReceiver constructor(val app: Application) : BroadcastReceiver(), LifecycleObserver {

    /**
     * Paired with disconnectListener, so each ON_RESUME registration is matched by an ON_PAUSE
     * unregistration.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun registerBroadcastReceiver() {
        Log.d(TAG, "Registering logout receiver")
        ContextCompat.registerReceiver(
            app,
            this,
            IntentFilter(LOGOUT_PERMISSION),
            LOGOUT_PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun disconnectListener() {
        Log.d(TAG, "Unregistering logout receiver")
        // Relies on that pairing, since unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        app.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Received logout request, processing...")
        // Both type checks are needed before the two calls below; the smart cast works because app
        // is a val.
        if (app is LogoutRepository && app is AuthApiClient) {
            app.logout()
            app.onLogoutReceived()
        }
    }

    companion object {

        private const val TAG: String = "LogoutReceiver"

        /**
         * Used as the intent action and as the required sender permission.
         */
        private const val LOGOUT_PERMISSION: String = "com.stsa.info.androidtracker.permission.LOGOUT"

    }

}
