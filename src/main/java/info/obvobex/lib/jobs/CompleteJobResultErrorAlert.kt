/*
 * Fills an alert builder for a failed job-status update: a fixed title, a database-error message,
 * and an OK button handled by CompleteJobResultErrorPositive.
 */
package info.obvobex.lib.jobs

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal object CompleteJobResultErrorAlert : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.setTitleResource(R.string.error_while_updating_job_status)
        builder.setMessageResource(R.string.error_in_db)
        builder.positiveButton(android.R.string.ok, CompleteJobResultErrorPositive)
    }
}
