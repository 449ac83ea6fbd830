/*
 * Sends a command to an asset while a progress spinner blocks the screen, runs the network call on
 * the IO dispatcher and reports the outcome in a long toast.
 */
package info.obvobex.startrackwebservices.fragments

import android.app.ProgressDialog
import android.widget.Toast
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Command
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Send an asset command on IO thread. */
internal suspend fun AssetInfoFragment.sendCommandCoroutine(
    command: Command,
    params: String?
) {
    // Dismisses any spinner left from an earlier send before the shared progressDialog field is
    // replaced.
    progressDialog?.dismiss()
    progressDialog = ProgressDialog.show(
        requireContext(), null,
        this.getString(R.string.sendingCommand),
        true
    )
    val result = withContext(Dispatchers.IO) { sendCommandResult(command, params) }
    if (result != null) {
        Toast.makeText(requireActivity(), R.string.command_success, Toast.LENGTH_LONG).show()
        // Only after a successful RequestPosition does it also ask the app's update service, if
        // present, for a refresh.
        if (command.commandName == "RequestPosition") (requireContext().applicationContext as StartrackApp).fsUpdateService?.requestUpdate()
    } else Toast.makeText(requireActivity(), R.string.errorSendingCommand, Toast.LENGTH_LONG)
        .show()
    progressDialog?.dismiss()
}
