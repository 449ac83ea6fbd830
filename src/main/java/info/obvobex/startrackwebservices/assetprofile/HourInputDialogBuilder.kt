/*
 * Configures an Anko alert for entering a command's hour parameter: it shows the supplied layout,
 * its Send button hands the hour field to SendHourCommand, and Cancel does nothing.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.AssetProfileActivity
import android.view.View
import android.widget.EditText
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.Command
import org.jetbrains.anko.AlertBuilder

class HourInputDialogBuilder(private val layout: View, private val hour: EditText,
                             private val activity: AssetProfileActivity,
                             private val command: Command) : (AlertBuilder<*>) -> Unit {
        override fun invoke(builder: AlertBuilder<*>) {
            builder.titleResource = R.string.enter_parameters
            builder.customView = layout
            // The handler reads the field when the button is pressed, so text typed after the
            // dialog is built is captured.
            builder.positiveButton(R.string.send, SendHourCommand(hour, activity, command))
            builder.negativeButton(android.R.string.cancel, HourCancelClick)
        }
    }
