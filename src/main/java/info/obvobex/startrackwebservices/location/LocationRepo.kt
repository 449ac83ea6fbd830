/*
 * Supplies device locations for the location repository contract. One-off lookups read the last
 * known fix from the platform location manager. Continuous updates are delegated to a
 * Kalman-filtering manager that uses both GPS and network providers. Both helpers are created
 * lazily from the given context on first use.
 */
package info.obvobex.startrackwebservices.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

import androidx.core.app.ActivityCompat

import info.obvobex.locationrepository.LocationCallback
import info.obvobex.locationrepository.LocationRepository
import info.obvobex.locationrepository.PlainLocation
import info.obvobex.locationrepository.toPlainLocation
import info.obvobex.locationrepository.providers.UseProvider
import info.obvobex.locationrepository.providers.kalman.KalmanLocationManager

class LocationRepo(val context: Context) : LocationRepository {

    private val locationProvider: KalmanLocationManager by lazy {
        KalmanLocationManager(context)
    }

    private val locationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    override fun determineLocation(suggestedLocation: PlainLocation?): PlainLocation? {
        // Without fine location permission this returns null, even when a suggested location is
        // given.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        val gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        val net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        // Prefers the GPS fix, then the network fix, then the caller's suggestion; for example,
        // with no GPS fix but a network fix, the network fix is returned.
        return when {
            gps != null -> gps.toPlainLocation()
            net != null -> net.toPlainLocation()
            suggestedLocation != null -> suggestedLocation
            else -> null
        }
    }

    override fun removeLocationUpdates(callback: LocationCallback) {
        locationProvider.removeUpdates(callback)
    }

    override fun requestLocationUpdates(
        interval: Long,
        fastestInterval: Long,
        callback: LocationCallback,
        minDistance: Float
    ) {
        locationProvider.requestLocationUpdates(
            UseProvider.GPS_AND_NET, interval, fastestInterval, fastestInterval, minDistance,
            callback, true, null
        )
    }

}
