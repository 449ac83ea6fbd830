/*
 * A page for a date-and-time question with no extra state; it shows a DateTimeFragment bound to
 * its key, and clone builds a new page over the same question and callbacks.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.DateTimeFragment

class DateTimePage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question) {

    override fun clone(): Page {
        return DateTimePage(mCallbacks, mQuestion)
    }

    override fun createFragment(): Fragment {
        return DateTimeFragment.create(key)
    }
}
