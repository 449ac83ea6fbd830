/*
 * Sends a new insurance expiration date for the fragment's asset to the app's API and returns its
 * nullable result.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.fragments.AssetInfoFragment
import info.obvobex.startrackwebservices.app.StartrackApp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun changeInsuranceExpirationDateRequest(fragment: AssetInfoFragment, timeInMillis : Long) : Boolean? {
    val app = (fragment.requireContext().applicationContext as StartrackApp)
    // Locale.US keeps the yyyy-MM-dd digits ASCII whatever the device locale; the day is taken in
    // the default time zone.
    val dateString = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timeInMillis))
    return app.api.changeInsuranceExpiration(fragment.asset.id,dateString)
}
