/*
 * Rating page built directly on Page, so its response, completion and JSON come from Page.
 * RatingFragment is bound by the key, and a clone starts fresh.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.RatingFragment

class RatingPage(callbacks: ModelCallbacks, question: QuestionDef) : Page(callbacks, question) {
    override fun clone(): Page {
        return RatingPage(mCallbacks, mQuestion)
    }

    override fun createFragment(): Fragment {
        return RatingFragment.create(key)
    }
}
