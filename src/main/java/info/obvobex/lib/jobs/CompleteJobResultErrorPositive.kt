/*
 * The OK-button handler for the database-error alert; its body is empty.
 */
package info.obvobex.lib.jobs

import android.content.DialogInterface

internal object CompleteJobResultErrorPositive : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
