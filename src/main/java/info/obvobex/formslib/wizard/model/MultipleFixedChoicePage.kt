/*
 * Models a multiple-choice question whose answer is kept as one comma-separated response value,
 * optionally followed by a branch of extra pages for an "others" answer. addOthersOption attaches
 * that branch and sets the flag that clone, findByKey and flattenCurrentPageSequence all check.
 * The branch pages are searched after this page's own key and join the visible sequence only when
 * the last chosen value mentions "others" or "otros". Each data change reports a tree change
 * before the per-page change, because a new selection can add or remove the branch pages.
 */
package info.obvobex.formslib.wizard.model

import android.text.TextUtils
import android.util.Log
import androidx.fragment.app.Fragment
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.MultipleChoiceFragment
import java.util.Locale

class MultipleFixedChoicePage(callbacks: ModelCallbacks, question: QuestionDef) : SingleFixedChoicePage(callbacks, question) {

    /**
     * Set only by addOthersOption when given a non-null list, and never cleared, so a page without
     * a branch skips all branch handling.
     */
    private var hasOthersPage = false
    var othersBranch: Branch? = null

    override val isCompleted get() = !TextUtils.isEmpty(getResponseValue())

    /**
     * The copy gets its own clones of the branch pages, and addOthersOption gives them the
     * "others" parent key again; this page's response data is not carried over.
     */
    override fun clone(): Page {
        val page = MultipleFixedChoicePage(mCallbacks, mQuestion)
        if (hasOthersPage && othersBranch != null) {
            page.addOthersOption(othersBranch!!.childPageList.clone())
        }
        return page
    }

    /**
     * Branch children are found by their prefixed keys, for example "others:7" for question id 7,
     * after this page's own key is checked.
     */
    override fun findByKey(key: String): Page? {
        Log.d("FINDBYKEY", "MultipleChoicePage > $this > ${this.key} - key: $key")
        if (this.key == key) {
            return this
        }
        if (hasOthersPage && othersBranch != null) {
            val foundPage = othersBranch!!.childPageList.findByKey(key)
            if (foundPage != null) {
                return foundPage
            }
        }
        return null
    }

    /**
     * Only the last selected entry is tested, lowercased, by substring: "Red, Others" appends the
     * branch pages, but "Others, Red" does not, because its last entry is "red".
     */
    override fun flattenCurrentPageSequence(dest: ArrayList<Page>) {
        super.flattenCurrentPageSequence(dest)

        if (hasOthersPage) {
            val responseValues = responseValuesList
            if (responseValues.isNotEmpty()) {
                val lastValue = responseValues[responseValues.size - 1].lowercase(Locale.getDefault())
                if (lastValue.contains(OTHERS) ||
                    lastValue.contains(OTHERS_ES))
                    othersBranch?.childPageList?.flattenCurrentPageSequence(dest)
            }
        }
    }

    /**
     * Splits on commas and trims the spaces around them, so "a , b,c" gives ["a","b","c"]; an
     * empty response gives one empty string, which matches neither marker.
     */
    val responseValuesList: List<String>
        get() {
            val responseValue = getResponseValue()
            val regex = "\\s*,\\s*".toRegex()    // split on commas, ignoring any whitespace around them
            val responseArray = responseValue.split(regex)
            return responseArray
        }

    override fun createFragment(): Fragment {
        return MultipleChoiceFragment.create(key)
    }

    /**
     * The tree-change callback runs first so listeners rebuild the page sequence before the
     * inherited per-page notification.
     */
    override fun notifyDataChanged() {
        mCallbacks.onPageTreeChanged()
        super.notifyDataChanged()
    }

    /**
     * Each child gets parent key "others", so its key becomes "others:<id>"; a null list leaves
     * the page unchanged, a second call replaces the branch, and the return value allows chaining.
     */
    fun addOthersOption(othersPages: PageList?): MultipleFixedChoicePage {
        if (othersPages != null) {
            for (page in othersPages) {
                page.setParentKey(OTHERS)
            }
            othersBranch = Branch(OTHERS, OTHERS, othersPages)
            hasOthersPage = true
        }

        return this
    }

    companion object {
        private const val OTHERS = "others"
        private const val OTHERS_ES = "otros"   // Spanish form, matched as well
    }
}
