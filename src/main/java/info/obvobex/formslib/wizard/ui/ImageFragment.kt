package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat

/**
 * Returns true only when every permission is granted; an empty array gives true.
 */
fun Array<String>.hasPermissions(context: Context): Boolean {
    var permissionsGranted = true
    // The && short-circuits, so once a check fails no more permissions are queried.
    forEach {
        permissionsGranted = permissionsGranted && (ActivityCompat
            .checkSelfPermission(
                context,
                it
            ) == PackageManager.PERMISSION_GRANTED)
    }
    return permissionsGranted
}
