/*
 * Send-button handler for the hour dialog that forwards the command with the entered hour as a
 * parameter.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.AssetProfileActivity
import android.content.DialogInterface
import android.widget.EditText
import info.obvobex.startrackwebservices.models.Command

class SendHourCommand(private val hour: EditText,
                      private val activity: AssetProfileActivity,
                      private val command: Command)
    : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        // Typing 14 gives "&time=14"; the text is sent as typed, so an empty field gives "&time=".
        val parameters = "&time=${hour.text}"
        activity.sendCommand(command, parameters)
    }
}
