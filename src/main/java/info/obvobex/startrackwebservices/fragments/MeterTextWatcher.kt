/*
 * After each edit, enables the dialog's OK button only when the watched field holds non-blank
 * text.
 */
package info.obvobex.startrackwebservices.fragments

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog

class MeterTextWatcher(private val dialog: AlertDialog) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
    override fun afterTextChanged(editable: Editable?) {
        // Input made only of whitespace, such as "  ", counts as blank and keeps OK disabled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = !(editable == null || editable.isBlank())
    }
}
