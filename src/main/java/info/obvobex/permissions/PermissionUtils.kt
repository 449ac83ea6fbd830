package info.obvobex.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

/**
 * Utility class for working with runtime permissions.
 */
class PermissionUtils(private val permission: String) {
    /**
     * Must be set through requestCode() before requestPermission, which throws otherwise.
     */
    private var requestCode: Int? = null

    fun requestCode(code: Int) = apply {
        this.requestCode = code
    }

    private fun showRationaleDialog(activity: Activity, rationaleResourceId: Int) {
        AlertDialog.Builder(activity)
            .setMessage(rationaleResourceId)
            .setPositiveButton(R.string.ok) { _, _ -> }
            .show()
            .setOnDismissListener {
                // The permission request runs on dismiss, so it fires whether the user taps OK or
                // cancels the dialog.
                ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode!!)
            }
    }

    /**
     * Requests a runtime permission to be granted to this app.
     */

    fun requestPermission(activity: Activity, rationaleResourceId: Int?) {
        val requestCode = requireNotNull(requestCode) { "Must have a request code" }

        // If a rationale is due but rationaleResourceId is null, the permission is requested directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // Show a dialog explaining the rationale and then request the permission.
            rationaleResourceId?.let {
                showRationaleDialog(activity, it)
            } ?: ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        } else {
            // Permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        }

    }

    fun granted(context: Context): Boolean {
        return ActivityCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Reports false for a foreign request code or an empty result array, which happens when the
     * request is interrupted; only the first result is read.
     */
    fun handleResults(requestCode: Int, grantResults: IntArray, block: (Boolean) -> Unit) {
        block(this.requestCode != null && requestCode == this.requestCode &&
                grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }
}
