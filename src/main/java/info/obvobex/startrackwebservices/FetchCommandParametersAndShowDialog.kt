/*
 * Shows a blocking progress dialog while command parameters load on the IO dispatcher, then picks
 * an input dialog by command name.
 */
package info.obvobex.startrackwebservices

import android.app.ProgressDialog
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Command
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AssetProfileActivity.fetchCommandParametersAndShowDialog(id: Long, command: Command) {
    // Any earlier dialog is dismissed first, so replacing the shared field does not leave it on
    // screen.
    progressDialog?.dismiss()
    progressDialog = ProgressDialog.show(this, null, getString(R.string.verifying), true, false)

    val commandList = withContext(Dispatchers.IO) {
        (applicationContext as StartrackApp).api.getCommandParams(id, command.commandName)
    }
    progressDialog?.dismiss()
    if (commandList != null) {
        // A null result, or any name other than these four, opens no dialog.
        when (command.commandName) {
            "IgnitionOffRtc", "IgnitionOnRtc" -> showDialogForCommandWithHourInput(command)
            "SetRpmLimit", "SetSpeedLimit" -> showDialogForCommandWithLimits(command, commandList)
        }
    }
}
