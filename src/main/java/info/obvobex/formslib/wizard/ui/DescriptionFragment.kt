/*
 * Shows the question text in a scrollable title, with the question's description title and body
 * below it; nothing here calls setResponse.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef

/**
 * A page that only shows text (the question, a description title and body); it takes no answer.
 */
class DescriptionFragment : BaseFragment() {

    override fun getItemViewId() = R.layout.fragment_page_description

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title is set again with a scrolling movement method so that long question text can
        // scroll inside its view.
        view.findViewById<TextView>(android.R.id.title).apply {
            text = title
            movementMethod = ScrollingMovementMethod()
        }
        // Missing description parts are shown as empty text.
        view.findViewById<TextView>(R.id.txtDescriptionTitle).text = question.descriptionTitle.orEmpty()
        view.findViewById<TextView>(R.id.txtDescriptionBody).text = question.descriptionBody.orEmpty()
    }

    companion object {
        fun create(question: QuestionDef): DescriptionFragment = forQuestion(DescriptionFragment(), question)
    }
}
