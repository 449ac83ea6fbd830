/*
 * Dialog button handler that sends the user to this app's system settings through
 * JobActivity.goToSettings.
 */
package info.obvobex.lib.jobs

import android.content.DialogInterface

internal class PermissionRequiredGoToSettings(private val activity: JobActivity) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        activity.goToSettings()
    }
}
