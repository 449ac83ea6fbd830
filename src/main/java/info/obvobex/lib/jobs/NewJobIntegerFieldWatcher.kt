/*
 * Mirrors each edit of an integer custom field into the view model under its name. The field's
 * text is left unchanged, and the parsed value is stored as a Number.
 */
package info.obvobex.lib.jobs

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

internal class NewJobIntegerFieldWatcher(
    private val required: Boolean,
    private val itemView: View,
    private val activity: NewJobActivity,
    private val name: String,
    private val maximum: Long?
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val value = s.toString()

        // The error is set, but processing continues; empty text fails toInt, so null is stored
        // for the field.
        if (value.isEmpty() && required) {
            itemView.findViewById<EditText>(R.id.custom_field_value).error =
                activity.getString(R.string.jobs_lib_this_field_is_required)
        }

        // Values above the maximum are clamped; unparsable input clears the field
        val parsedValue: Number? = try {
            // Decimal text such as "3.5" and numbers outside the Int range throw here, so null is
            // stored. With maximum 100, "250" stores 100L.
            val converted = value.toInt()
            when {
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
