/*
 * Attaches a LogoutReceiver to an activity's lifecycle, so it follows that activity's state
 * changes.
 */
package info.obvobex.lib.auth.logout

import androidx.activity.ComponentActivity

/**
 * Listens for logout requests from other apps while the activity is resumed.
 */
fun registerLogoutReceiver(activity: ComponentActivity) {
    activity.lifecycle.addObserver(LogoutReceiver(activity.application))
}
