/*
 * Sends a new insurance expiration date for the fragment's asset to the server on an IO thread. It
 * then dismisses any stored progress dialog and either refreshes the policy view or shows an error
 * toast.
 */
package info.obvobex.startrackwebservices.fragments

import android.widget.Toast
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AssetInfoFragment.applyInsuranceExpirationDate(timeInMillis: Long) {
    val success = withContext(Dispatchers.IO) {
        val app = requireContext().applicationContext as StartrackApp
        // SimpleDateFormat uses the default time zone, so the day sent is the local calendar day
        // of timeInMillis; Locale.US keeps the digits Western.
        val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timeInMillis))
        app.api.changeInsuranceExpiration(asset.id, dateStr)
    } == true
    // This function never shows the dialog itself; dismissing it is skipped when the field is
    // null.
    progressDialog?.dismiss()

    if (success) {
        populateInsurancePolicy(timeInMillis)
    } else {
        Toast.makeText(requireActivity(), R.string.error_updating_insurance_policy, Toast.LENGTH_LONG).show()
    }
}
