/*
 * Mirrors each edit of a text custom field into the view model under its name. An empty string is
 * stored as-is rather than as null.
 */
package info.obvobex.lib.jobs

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

internal class NewJobTextFieldWatcher(
    private val required: Boolean,
    private val itemView: View,
    private val activity: NewJobActivity,
    private val name: String,
    private val maxLength: Int?
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        val value = s.toString()
        // The error is set, but the empty value is still saved.
        if (value.isEmpty() && required) {
            itemView.findViewById<EditText>(R.id.custom_field_value).error =
                activity.getString(R.string.jobs_lib_this_field_is_required)
        }

        // Only the stored value is cut; the visible text keeps its full length. With maxLength 5,
        // "abcdefg" stores "abcde", while a null or non-positive maxLength means no limit.
        val textValue =
            if (maxLength != null && maxLength > 0 && value.length > maxLength)
                value.take(maxLength)
            else value

        activity.newJobViewModel.setCustomField(name, textValue)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

}
