/*
 * Image page answered with a drawn signature in SignatureV2Fragment, bound by the page key; the
 * rest comes from ImagePage.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.SignatureV2Fragment

class SignaturePage(callbacks: ModelCallbacks, questionDef: QuestionDef) :
    ImagePage(callbacks, questionDef) {
    override fun createFragment(): Fragment {
        return SignatureV2Fragment.create(key)
    }
}
