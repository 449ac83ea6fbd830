/*
 * Dialog button handler that finishes the JobActivity, used when location permission is refused.
 */
package info.obvobex.lib.jobs

import android.content.DialogInterface

internal class PermissionRequiredFinish(private val activity: JobActivity) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        activity.finish()
    }
}
