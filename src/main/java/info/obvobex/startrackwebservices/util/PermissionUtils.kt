/*
 * Static helpers, callable from Java, that check and request runtime permissions. A check passes
 * only when every listed permission is granted.
 */
package info.obvobex.startrackwebservices.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import info.obvobex.startrackwebservices.SplashActivity

/**
 * Runtime permission checks of the app's screens.
 */
class PermissionUtils {
    companion object {

        @JvmStatic
        fun hasLocationPermission(context: Context): Boolean =
            hasPermissions(context, listOf(Manifest.permission.ACCESS_FINE_LOCATION))

        @JvmStatic
        fun hasPermissions(context: Context, permissions: List<String>): Boolean =
            permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

        /**
         * The answer reaches the activity's onRequestPermissionsResult with the splash screen's request code.
         */
        @JvmStatic
        fun requestPermissions(activity: Activity, permissions: List<String>) {
            // Every request uses this one request code, so results can't be told apart by code.
            ActivityCompat.requestPermissions(activity, permissions.toTypedArray(),
                SplashActivity.REQUEST_CODE_LOCATION_PERMISSION)
        }
    }
}
