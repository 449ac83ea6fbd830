/*
 * Receives location updates, which may be null, or a notice that location permission was refused.
 */
package info.obvobex.formslib.wizard.model

import android.location.Location

interface SimpleLocationListener {
    fun permissionNotGranted()
    fun onLocationChanged(location: Location?)
}
