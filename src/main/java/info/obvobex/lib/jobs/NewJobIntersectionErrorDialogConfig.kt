/*
 * Configures the schedule-overlap error dialog with an error title, the given message and a single
 * "change" button. That button reopens the start-time picker through NewJobChangeStartTimeAction.
 */
package info.obvobex.lib.jobs

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal class NewJobIntersectionErrorDialogConfig(
    private val errorMessage: CharSequence,
    private val activity: NewJobActivity
) : Function1<AlertBuilder<out DialogInterface>, Unit> {

    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.apply {
            titleResource = R.string.error
            message = errorMessage
            val changeStartTimeButtonLabel = activity.getString(R.string.change)
            positiveButton(changeStartTimeButtonLabel, NewJobChangeStartTimeAction(activity))
        }
    }

}
