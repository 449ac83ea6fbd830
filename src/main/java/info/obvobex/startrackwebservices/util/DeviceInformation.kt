/*
 * Reports whether the device has an active network that is connected, using the deprecated
 * NetworkInfo API. It does not check that the server can be reached.
 */
package info.obvobex.startrackwebservices.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * Facts about the device that the screens check before they talk to the server.
 */
object DeviceInformation {

    @JvmStatic
    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null, and so false.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
