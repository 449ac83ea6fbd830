/*
 * The OK-button handler for the job-not-found alert; its body is empty.
 */
package info.obvobex.lib.jobs

import android.content.DialogInterface

internal object CompleteJobResultNotFoundPositive : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
