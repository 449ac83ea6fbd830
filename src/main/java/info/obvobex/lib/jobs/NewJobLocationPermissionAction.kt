/*
 * Dialog callback that asks for fine location permission with request code 1. The activity
 * receives the answer as a permission result.
 */
package info.obvobex.lib.jobs

import android.Manifest
import android.content.DialogInterface

import androidx.core.app.ActivityCompat

internal class NewJobLocationPermissionAction(private val activity: NewJobActivity) : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            1
        )
    }
}
