/*
 * Shows a question as one checkbox whose state is kept in the response as the string "true" or
 * "false". On view creation the checkbox is set from the saved response, and from then on each
 * toggle writes the new state back.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef

class SingleBooleanFragment : BaseFragment() {

    override fun getItemViewId() = R.layout.fragment_page_single_boolean

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        val title = view.findViewById<TextView>(android.R.id.title)
        title.text = this.question.text ?: ""
        title.movementMethod = ScrollingMovementMethod()

        requireView().findViewById<TextView>(R.id.wizard_text_field_desc).text =
            question.descriptionBody

        // Any response other than exactly "true", null and empty included, shows as unchecked.
        requireView().findViewById<CheckBox>(R.id.wizard_check_box).isChecked =
            getResponseValue() == "true"

        // The listener is attached after the restored state is set, so restoring it does not write
        // a response.
        requireView().findViewById<CheckBox>(R.id.wizard_check_box)
            .setOnCheckedChangeListener { _, isChecked -> setResponse("$isChecked") }
    }

    companion object {
        fun create(key: String) = withKey(SingleBooleanFragment(), key) as SingleBooleanFragment
        fun create(question: QuestionDef) =
            forQuestion(SingleBooleanFragment(), question) as SingleBooleanFragment
    }
}
