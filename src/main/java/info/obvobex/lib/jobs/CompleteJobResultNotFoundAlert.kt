/*
 * Fills an alert builder for a job-status update whose job could not be found: a shared title, a
 * not-found message, and an OK button handled by CompleteJobResultNotFoundPositive.
 */
package info.obvobex.lib.jobs

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal object CompleteJobResultNotFoundAlert : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.setTitleResource(R.string.error_while_updating_job_status)
        builder.setMessageResource(R.string.job_was_not_found)
        builder.positiveButton(android.R.string.ok, CompleteJobResultNotFoundPositive)
    }
}
