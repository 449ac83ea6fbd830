package info.obvobex.startrackwebservices

import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat

fun Array<String>.hasPermissions(context: Context):Boolean{
    // True for an empty array; once one permission is denied the && skips further checks.
    var start = true
    forEach { permission ->
        start = start && ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
    return start
}
