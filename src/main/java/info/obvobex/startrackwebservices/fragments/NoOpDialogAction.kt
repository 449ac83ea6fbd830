/*
 * A shared dialog button handler that does nothing, used for Cancel.
 */
package info.obvobex.startrackwebservices.fragments

import android.content.DialogInterface

internal object NoOpDialogAction: (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    } // No Op
}
