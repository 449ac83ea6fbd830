/*
 * Shows a spinner dialog with a fixed progress message that the user cannot dismiss; newInstance
 * creates it without arguments.
 */
package info.obvobex.startrackwebservices.message

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import info.obvobex.startrackwebservices.R

class ProgressDialogFragment : DialogFragment() {
    companion object {

        fun newInstance() = ProgressDialogFragment()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside touches cannot close the dialog, so code must dismiss it.
        isCancelable = false

        val dialog = ProgressDialog(context, theme)
        dialog.setMessage(getString(R.string.message_progress))
        dialog.isIndeterminate = true
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)

        return dialog
    }
}
