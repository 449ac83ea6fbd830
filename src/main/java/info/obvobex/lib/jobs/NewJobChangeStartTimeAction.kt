/*
 * Dialog button callback that reopens the activity's start-time picker.
 */
package info.obvobex.lib.jobs

import android.content.DialogInterface

internal class NewJobChangeStartTimeAction(private val activity: NewJobActivity): Function1<DialogInterface, Unit> {
        override fun invoke(it: DialogInterface) {
            activity.showStartTimeDialog()
        }
    }
