/*
 * An open text-style page for an image question that subclasses can extend, presented through an
 * ImageFragment keyed by the page key. It also holds two private constants: 1024 per dimension and
 * 1024 * 1024 in total.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.ImageFragment

open class ImagePage(callbacks: ModelCallbacks, question: QuestionDef) : TextPage(callbacks, question) {

    override fun createFragment(): Fragment {
        return ImageFragment.create(key)
    }

    companion object {
        private const val MAX_DIMENSION_SIZE = 1024
        private const val MAX_IMAGE_SIZE = 1024 * 1024
    }
}
