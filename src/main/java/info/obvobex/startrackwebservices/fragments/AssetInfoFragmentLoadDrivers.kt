/*
 * Fetches the driver list off the main thread. It then either stores the list and shows it in the
 * change-driver dialog, or closes that dialog and reports that no drivers were found.
 */
package info.obvobex.startrackwebservices.fragments

import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import info.obvobex.startrackwebservices.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AssetInfoFragmentLoadDrivers(private val fragment: AssetInfoFragment) {
    suspend operator fun invoke() {
        // Only the fetch runs on the IO dispatcher. The fragment's fields and views are touched
        // after it resumes on the caller's context.
        val list = withContext(Dispatchers.IO) {
            fragment.loadDriversResult()
        }
        if (list != null) {
            fragment.driversList = list
            fragment.showChangeDriverDialogList(list)
        } else {
            // Only a null result lands here. An empty list still goes to the dialog.
            fragment.driversDialog?.dismiss()
            Snackbar.make(
                fragment.view!!.findViewById<TextView>(R.id.txtDriverName),
                R.string.no_drivers_found,
                Snackbar.LENGTH_SHORT
            ).apply { show() }
        }
    }
}
