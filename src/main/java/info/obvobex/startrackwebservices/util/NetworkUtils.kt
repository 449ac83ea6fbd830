/*
 * Judges the active network by its capabilities. It must offer internet and also be Wi-Fi or
 * Ethernet, or else report a downstream estimate of at least 1000 kbps.
 */
package info.obvobex.startrackwebservices.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Tells whether the device has a connection good enough for optional requests such as the version check.
 */
object NetworkUtils {

    @JvmStatic
    fun isConnectedWithGoodConnection(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as no connection.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        capabilities.linkDownstreamBandwidthKbps >= GOOD_BANDWIDTH_KBPS)
    }

    /**
     * A link that reports 999 kbps fails and one that reports 1000 kbps passes.
     */
    private const val GOOD_BANDWIDTH_KBPS = 1000
}
