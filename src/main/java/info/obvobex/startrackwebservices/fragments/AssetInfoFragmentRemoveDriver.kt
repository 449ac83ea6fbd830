/*
 * Removes the current asset's driver through the API while a blocking progress dialog is shown. On
 * success it clears the driver display; otherwise it shows an error toast.
 */
package info.obvobex.startrackwebservices.fragments

import android.app.ProgressDialog
import android.widget.Toast
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AssetInfoFragmentRemoveDriver(private val fragment: AssetInfoFragment) {
    suspend operator fun invoke() {
        // Dismisses any earlier dialog so the shared field holds only one.
        fragment.progressDialog?.dismiss()
        // The dialog is indeterminate and not cancelable.
        fragment.progressDialog = ProgressDialog.show(
            fragment.requireContext(), null, fragment.getString(R.string.removing_driver),
            true, false
        )
        val result = withContext(Dispatchers.IO) {
            (fragment.requireContext()
                .applicationContext as StartrackApp)
                .api
                .resetDriver(fragment.asset.id)

        }
        // Only an exact true counts as success; false or null take the error path.
        if (result == true) {
            fragment.populateDriver(null)
        } else {
            Toast.makeText(
                fragment.requireActivity(),
                R.string.error_removing_driver,
                Toast.LENGTH_LONG
            ).apply { show() }
        }
        // Runs after either branch.
        fragment.progressDialog?.dismiss()
    }

}
