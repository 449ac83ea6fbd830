/*
 * Positive-button handler for a command confirmation dialog that forwards its stored command to
 * the activity for sending.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.AssetProfileActivity
import android.content.DialogInterface
import info.obvobex.startrackwebservices.models.Command

class ConfirmCommandPositive(
    private val activity: AssetProfileActivity,
    private val command: Command) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        // No parameter string is passed here, unlike SendHourCommand.
        activity.sendCommand(command)
    }
}
