/*
 * A text-style page for a money question, shown through a MoneyFragment keyed by the page key. Its
 * findByKey matches only this page and otherwise returns null, clone builds a new page for the
 * same question, and toString gives {id,title}.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.MoneyFragment

class MoneyPage(callbacks: ModelCallbacks, question: QuestionDef) : TextPage(callbacks, question) {

    override fun clone(): Page {
        return MoneyPage(mCallbacks, mQuestion)
    }

    override fun createFragment(): Fragment {
        return MoneyFragment.create(key)
    }

    override fun findByKey(key: String): Page? {
        if (this.key == key) {
            return this
        }
        return null
    }

    override fun toString(): String {
        return "{" + id + "," + title + "}"
    }
}
