/*
 * Fills an Anko alert with a confirmation that names the command's description: OK sends the
 * command and Cancel does nothing.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.Command
import org.jetbrains.anko.AlertBuilder

internal class ConfirmDialogAction(
    internal val fragment: AssetInfoFragment,
    internal val command: Command
) : (AlertBuilder<*>) -> Unit {
    override fun invoke(builder: AlertBuilder<*>) {
        builder.titleResource = R.string.confirm
        val text = fragment.getString(R.string.commandConfirmation, command.description)
        builder.message = text
        // ConfirmPositiveAction reads this object's fragment and command, so both must stay
        // visible to it.
        builder.positiveButton(android.R.string.ok, ConfirmPositiveAction(this))
        builder.negativeButton(android.R.string.cancel, NoOpDialogAction)
    }
}
