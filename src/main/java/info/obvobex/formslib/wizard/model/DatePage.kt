/*
 * A page for a date question that adds no state of its own; it shows a DateFragment bound to its
 * key, and clone makes a new page for the same question and callbacks.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.DateFragment

class DatePage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question) {

    override fun clone(): Page {
        return DatePage(mCallbacks, mQuestion)
    }

    override fun createFragment(): Fragment {
        return DateFragment.create(key)
    }
}
