/*
 * Mirrors each edit of a decimal custom field into the view model under its name. The field's text
 * is left unchanged, and the parsed value is stored as a Number.
 */
package info.obvobex.lib.jobs

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

internal class NewJobDecimalFieldWatcher(
    private val required: Boolean,
    private val itemView: View,
    private val activity: NewJobActivity,
    private val name: String,
    private val maximum: Long?
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val value = s.toString()

        if (value.isEmpty() && required) {
            itemView.findViewById<EditText>(R.id.custom_field_value).error =
                activity.getString(R.string.jobs_lib_this_field_is_required)
        }

        // Values above the maximum are clamped; unparsable input clears the field
        val parsedValue: Number? = try {
            val converted = value.toDouble()
            when {
                // Clamping stores the Long maximum rather than a Double: with maximum 10, input
                // "12.5" stores 10L, while "7.5" stores 7.5.
                maximum != null && maximum < converted -> maximum
                else -> converted
            }
        } catch (e: NumberFormatException) {
            null
        }

        activity.newJobViewModel.setCustomField(name, parsedValue)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

}
