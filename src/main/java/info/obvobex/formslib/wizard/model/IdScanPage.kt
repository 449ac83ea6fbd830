/*
 * A text-style page for an ID scan question, shown through an IdScanFragment bound to its key;
 * clone returns a new page with the same callbacks and question.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.IdScanFragment

class IdScanPage(callbacks: ModelCallbacks, question: QuestionDef) : TextPage(callbacks, question) {

    override fun clone(): Page {
        return IdScanPage(mCallbacks, mQuestion)
    }

    override fun createFragment(): Fragment {
        return IdScanFragment.create(key)
    }
}
