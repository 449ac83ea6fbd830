/*
 * Text-style page answered by scanning a QR code: storage comes from TextPage, and QRScanFragment
 * is bound by the page key. A clone starts from the question alone.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.QRScanFragment

class QRScanPage(callbacks: ModelCallbacks, question: QuestionDef) :
    TextPage(callbacks, question) {
    override fun clone(): Page {
        return QRScanPage(mCallbacks, mQuestion)
    }

    override fun createFragment(): Fragment {
        return QRScanFragment.create(key)
    }
}
