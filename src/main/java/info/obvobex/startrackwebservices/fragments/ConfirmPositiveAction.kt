/*
 * Runs when the confirmation's OK button is pressed and asks the fragment to send the confirmed
 * command.
 */
package info.obvobex.startrackwebservices.fragments

import android.content.DialogInterface

internal class ConfirmPositiveAction(private val action: ConfirmDialogAction) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        action.fragment.sendCommand(action.command)
    }
}
