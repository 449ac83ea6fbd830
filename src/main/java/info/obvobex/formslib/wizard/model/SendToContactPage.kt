/*
 * Text page whose fragment is built from the question and the contact data rather than from the
 * page key. findByKey matches only the page itself. A clone reuses the same phone and contact-list
 * objects but carries no answer.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.ExternalJobContact
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.SendToContactFragment

class SendToContactPage(
    callbacks: ModelCallbacks, question: QuestionDef,
    val externalPhone: ExternalPhone?, private val externalJobContactList: List<ExternalJobContact>?
) : TextPage(callbacks, question) {

    override fun createFragment(): Fragment {
        // The contact list is copied into a new ArrayList on each call, and a null list stays
        // null.
        val phones = if (externalJobContactList != null) ArrayList(externalJobContactList) else null
        return SendToContactFragment.create(mQuestion, externalPhone, phones)
    }

    override fun findByKey(key: String): Page? {
        return if (this.key == key) this else null
    }

    override fun toString(): String {
        return "{$id,$title}"
    }

    override fun clone(): Page {
        return SendToContactPage(mCallbacks, mQuestion, externalPhone, externalJobContactList)
    }
}
