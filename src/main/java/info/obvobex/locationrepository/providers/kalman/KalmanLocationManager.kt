/*
 * Registers one Android LocationListener per callback with GPS, network or both, and forwards its
 * fixes as PlainLocation after a time filter. The listeners map ties each callback to its
 * listener, so a repeat request replaces the old registration and removeUpdates can find it. A
 * missing permission is logged rather than thrown.
 */
package info.obvobex.locationrepository.providers.kalman

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log

import info.obvobex.locationrepository.LocationCallback
import info.obvobex.locationrepository.providers.UseProvider
import info.obvobex.locationrepository.toPlainLocation

/**
 * Location updates from Android's LocationManager for the chosen providers. This plain version
 * does no Kalman smoothing: it reports each fix, dropping those that come sooner than
 * minTimeFilter after the last one reported.
 */
class KalmanLocationManager(private val context: Context) {

    /**
     * Fetched on first use, so constructing the manager touches no system service.
     */
    private val locationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Plain HashMap with no locking, keyed by the callback's equals and hashCode.
     */
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /**
     * forwardProviderUpdates is kept for the callers' sake; every fix is forwarded anyway. A null
     * looper means the main looper.
     */
    fun requestLocationUpdates(
        useProvider: UseProvider,
        minTimeFilter: Long,
        minTimeGpsProvider: Long,
        minTimeNetProvider: Long,
        minDistance: Float,
        callback: LocationCallback,
        forwardProviderUpdates: Boolean,
        looper: Looper?
    ) {
        // Drops any earlier listener for this callback first, so repeating a request does not
        // double the updates.
        removeUpdates(callback)
        val listener = object : LocationListener {
            // Time of the last forwarded fix; 0 means none yet, so the first fix always passes.
            private var lastTime = 0L

            override fun onLocationChanged(location: Location) {
                // Example with minTimeFilter 1000 and the last fix at 5000: a fix at 5600 is
                // dropped and one at 6000 passes. One listener serves both providers, so the
                // filter thins their combined stream.
                if (lastTime == 0L || location.time - lastTime >= minTimeFilter) {
                    lastTime = location.time
                    callback.onLocationChanged(location.toPlainLocation())
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            }

            override fun onProviderEnabled(provider: String) {
            }

            override fun onProviderDisabled(provider: String) {
            }
        }
        listeners[callback] = listener
        val loop = looper ?: Looper.getMainLooper()
        try {
            // Used for GPS and GPS_AND_NET, and only when the device has a GPS provider; each
            // provider gets its own minimum time.
            if (useProvider != UseProvider.NET && locationManager.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeGpsProvider, minDistance, listener, loop)
            }
            if (useProvider != UseProvider.GPS && locationManager.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeNetProvider, minDistance, listener, loop)
            }
        } catch (e: SecurityException) {
            Log.w("KalmanLocationManager", "No location permission: ${e.message}")
        }
    }

    fun removeUpdates(callback: LocationCallback) {
        // Unknown callbacks are ignored; one removeUpdates call unregisters the listener from
        // every provider.
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}
