/*
 * Models a single-choice question whose options each carry a list of child pages, where the
 * selected option decides which children join the page sequence and the JSON output. Options are
 * registered through addBranch or addPages, and both tag every child page with the choice as its
 * parent key before storing the branch. When an answer changes, notifyDataChanged reports a tree
 * change ahead of the ordinary data change. findByKey checks this page and then searches the
 * branches in order, and clone rebuilds the same branches over cloned child lists.
 */
package info.obvobex.formslib.wizard.model

import android.text.TextUtils
import android.util.Log

import androidx.fragment.app.Fragment

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionResponse
import info.obvobex.formslib.wizard.ui.SingleChoiceFragment

import org.json.JSONArray

/**
 * A page that presents a single-select set of options, where zero or more child pages are associated
 * with each option.
 */
class BranchPage(callbacks: ModelCallbacks, question: QuestionDef) : SingleFixedChoicePage(callbacks, question) {
    /**
     * Branches are kept in insertion order, and their list positions are the option positions used
     * by optionCount and getOptionAt.
     */
    private val mBranches = ArrayList<Branch>()

    override val optionCount: Int
        get() = mBranches.size

    /**
     * Wraps the given pages in a new PageList and returns this page so that calls can be chained.
     */
    fun addBranch(choice: String, display: String, vararg childPages: Page): BranchPage {
        val branch = PageList(*childPages)
        branch.forEach { page -> page.setParentKey(choice) }
        mBranches.add(Branch(choice, display, branch))
        return this
    }

    override fun createFragment(): Fragment {
        return SingleChoiceFragment.create(key)
    }

    override fun getOptionAt(position: Int): Pair<String, String> {
        val branch = mBranches[position]
        return Pair(branch.choice, branch.value)
    }

    override fun getChoices(): ArrayList<Pair<String, String>> {
        return mBranches.map { Pair(it.choice, it.value) }  as ArrayList<Pair<String, String>>
    }

    override fun notifyDataChanged() {
        // The tree change is reported first because a new answer can swap which branch's pages
        // follow this one.
        mCallbacks.onPageTreeChanged()
        super.notifyDataChanged()
    }

    /**
     * Works like addBranch but takes an existing PageList, which is how clone attaches copied
     * child lists.
     */
    fun addPages(choice: String, value: String, subPages: PageList): BranchPage {
        subPages.forEach { page -> page.setParentKey(choice) }
        mBranches.add(Branch(choice, value, subPages))
        return this
    }

    override val isCompleted: Boolean
        get() = !TextUtils.isEmpty(data.getString("response_value"))

    override fun getJsonResponses(): JSONArray {
        val array = JSONArray()
        // The first array entry is always this page's own answer, with its value, display text,
        // duration and question type.
        val choice = QuestionResponse(id) .setResponseValue(this.getResponseValue()) .setResponseDisplay(this.getResponseDisplay()) .setDuration(this.time) .setType(mQuestion.type)
        array.put(choice.toJsonObject())
        val value = this.getResponseDisplay()
        // With an empty display only that entry is returned; otherwise the first branch whose
        // choice equals the display, say "b", appends every object from its child list after it.
        if (value.isNotEmpty()) {
            for (branch in mBranches) {
                if (branch.choice == value) {
                    val subArray = branch.childPageList.jsonResponses
                    for (i in 0 until subArray.length()) {
                        array.put(subArray.getJSONObject(i))
                    }
                    break
                }
            }
        }
        return array
    }

    override fun clone(): Page {
        val child = BranchPage(mCallbacks, mQuestion)
        for (branch in mBranches) {
            // Going through addPages re-tags the cloned children with the branch's choice.
            child.addPages(branch.choice, branch.value, branch.childPageList.clone())
        }
        return child
    }

    override fun findByKey(key: String): Page? {
        Log.d("FINDBYKEY","BranchPage > $this > ${this.key} - key: $key")
        // The page matches itself first, then returns the first hit from the branches in order, or
        // null when nothing matches.
        if (this.key == key) {
            return this
        }
        for (branch in mBranches) {
            Log.d("FINDBYKEY","BranchPage > searching in branches")
            val found = branch.childPageList.findByKey(key)

            if (found != null) {
                return found
            }
        }

        return null
    }

    override fun flattenCurrentPageSequence(dest: ArrayList<Page>) {
        // The parent's pages go in first, so the selected branch's pages come after them in dest.
        super.flattenCurrentPageSequence(dest)

        // only the selected branch contributes pages; other branches are ignored
        for (branch in mBranches) {
            // The selection is read from response_display; if no branch choice matches, nothing
            // beyond the parent's pages is added.
            if (branch.choice == data.getString("response_display")) {
                branch.childPageList.flattenCurrentPageSequence(dest)
                break
            }
        }
    }

    override fun toString(): String {
        var s = "Branch($id,$title): {"
        for (branch in mBranches) {
            // Only the branch whose choice equals response_value is printed, giving for example
            // Branch(id,title): {[choice>pages]}.
            if (branch.choice == data.getString("response_value")) {
                s += branch
                break
            }
        }
        s += "}"
        return s
    }
}
