/*
 * Builds the view that edits one custom POI field and reports each edit as text. Booleans get a
 * switch that reports "true" or "false". Every other type gets a text field whose keyboard follows
 * the schema type and whose length is capped by the schema's maxLength.
 */
package info.obvobex.startrackwebservices.poi

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.widget.SwitchCompat

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import info.obvobex.lib.pois.models.PoiJsonSchemaItem

/**
 * An input for one custom field of the POI schema (a switch for booleans, else a text field typed
 * after the schema); [onChange] gets every new value as text.
 */
fun customFieldInput(context: Context, key: String, item: PoiJsonSchemaItem, value: String?, onChange: (String) -> Unit): View {
    // A null value or any text other than "true" in any case, such as "yes", leaves the switch
    // off.
    if (item.type == "boolean") {
        return SwitchCompat(context).apply {
            text = key
            isChecked = value.equals("true", ignoreCase = true)
            setOnCheckedChangeListener { _, checked -> onChange(checked.toString()) }
        }
    }
    val layout = TextInputLayout(context)
    layout.hint = key
    val edit = TextInputEditText(layout.context)
    // "integer" allows a minus sign but no decimal point, "number" allows both, and any other
    // type, such as "string", gets plain text.
    edit.inputType = when (item.type) {
        "integer" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        "number" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
        else -> InputType.TYPE_CLASS_TEXT
    }
    // The filter is set before setText, so an initial value longer than maxLength is cut as well;
    // a null maxLength leaves the length open.
    item.maxLength?.let { edit.filters = arrayOf(InputFilter.LengthFilter(it)) }
    // The text is set before the watcher is added, so the initial value is not reported to
    // onChange as an edit.
    edit.setText(value)
    edit.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // A null Editable is reported as an empty string.
            onChange(s?.toString() ?: "")
        }
    })
    layout.addView(edit)
    return layout
}
