/*
 * Numeric question page that keeps the inherited TextPage storage and sequence but shows
 * NumberFragment for its key. A clone starts from the question alone and carries no answer.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.NumberFragment

class NumberPage(callbacks: ModelCallbacks, question: QuestionDef) : TextPage(callbacks,question) {
    override fun clone(): Page {
        return NumberPage(mCallbacks, mQuestion)
    }

    override fun createFragment(): Fragment {
        return NumberFragment.create(key)
    }

    /**
     * Matches only its own key and searches no child pages.
     */
    override fun findByKey(key: String): Page? {
        return if (this.key == key)  this else null
    }

    override fun flattenCurrentPageSequence(dest: ArrayList<Page>) {
        super.flattenCurrentPageSequence(dest)
    }

    fun updatePages(loops: Int) {}
    private fun generatePages(loops: Int) {}

    override fun notifyDataChanged() {
        super.notifyDataChanged()
    }

    fun setLoopingPages(subPages: PageList): NumberPage {
        return this
    }

    fun removeLoopingPages() {}
    val loopingPages: PageList? get() = null
    fun hasLoopingPages(): Boolean {
        return false
    }

    /**
     * Formats as "{id,title}", for example "{12,Age}".
     */
    override fun toString(): String {
        return "{$id,$title}"
    }
}
