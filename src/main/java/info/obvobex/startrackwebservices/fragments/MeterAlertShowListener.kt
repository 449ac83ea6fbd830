/*
 * Disables the dialog's OK button when it appears, since getButton returns the button only after
 * the dialog is shown.
 */
package info.obvobex.startrackwebservices.fragments

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

internal class MeterAlertShowListener(private val dialog: AlertDialog) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
    }
}
