/*
 * Dialog callback that asks for contacts read permission with request code 2. This keeps its
 * result distinguishable from the location request.
 */
package info.obvobex.lib.jobs

import android.Manifest
import android.content.DialogInterface

import androidx.core.app.ActivityCompat

internal class NewJobPickContactPermissionAction(private val activity: NewJobActivity) :
    Function1<DialogInterface, Unit> {

    override fun invoke(it: DialogInterface) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.READ_CONTACTS),
            2
        )
    }
}
