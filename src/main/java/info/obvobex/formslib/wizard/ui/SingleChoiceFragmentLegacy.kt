/*
 * Shows a question's options in a platform single-choice ListView and records the tapped option.
 * init, called from onCreateView, resolves the question and any page and fills the display and
 * value lists. onViewCreated sets the title, binds the display list and checks the first option
 * whose value equals the saved response. Each click writes the response to the page when there is
 * one, otherwise through the host callbacks by question id, and then asks the host to save pending
 * survey state.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.ListFragment
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.model.Page
import org.jetbrains.anko.support.v4.withArguments

class SingleChoiceFragmentLegacy : ListFragment() {
    private var mPage: Page? = null
    private lateinit var question: QuestionDef
    private val mDisplayChoices = ArrayList<String>()
    private val mValueChoices = ArrayList<String>()

    private lateinit var mCallbacks: PageFragmentCallbacks

    /**
     * Requires a host activity that implements PageFragmentCallbacks, and a "question" parcelable
     * argument or a "key" argument whose page the host finds, and throws otherwise. mDisplayChoices
     * and mValueChoices are rebuilt in parallel, so index i refers to the same option in both.
     */
    private fun init() {
        mCallbacks = when (val activity = getActivity()) {
            is PageFragmentCallbacks -> activity
            else -> throw ClassCastException("Activity must implement PageFragmentCallbacks")
        }

        // mPage is null when there is no "key" argument.
        mPage = arguments?.getString("key")?.let { mCallbacks.onGetPage(it) }
        // A "question" argument takes precedence over the page's question.
        question = arguments?.getParcelable("question") ?: mPage?.mQuestion
            ?: throw IllegalArgumentException("QuestionDef must be provided")

        mDisplayChoices.clear()
        question.questionOptions?.also { mDisplayChoices.addAll(it.map { qo -> qo.display }) }
        mValueChoices.clear()
        question.questionOptions?.also { mValueChoices.addAll(it.map { qo -> qo.value }) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        init()
        return inflater.inflate(R.layout.fragment_page, container, false)
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textView = view.findViewById<TextView>(android.R.id.title)
        // Uses the page title first, then the question text, and otherwise an empty title.
        val title = mPage?.title ?: question.text ?: ""
        textView.text = title
        textView.movementMethod = ScrollingMovementMethod()
        listAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_list_item_single_choice,
            android.R.id.text1,
            mDisplayChoices,
        )
        val listView = view.findViewById<ListView>(android.R.id.list)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Read from the page when present, otherwise from the host by question id.
        val responseValue = mPage?.getResponseValue() ?: mCallbacks.getQuestionResponseValue(question.id)

        // Row i of the list shows mDisplayChoices[i], so checking index i marks the first option
        // with a matching value; no match leaves nothing checked.
        for (i in 0..<mValueChoices.size) {
            if (mValueChoices[i] == responseValue) {
                listView.setItemChecked(i, true)
                break
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val displayValue = mDisplayChoices[position]
        val responseValue = mValueChoices[position]

        responseValue == "-1"

        // The position indexes both parallel lists, and the pair goes to the page if there is one,
        // otherwise to the host under the question id.
        if (mPage != null) mPage?.setResponse(displayValue, responseValue)
        else mCallbacks.setQuestionResponse(question.id, displayValue, responseValue)
        // Runs after every click, whichever target received the response.
        mCallbacks.savePendingSurveyState()
    }

    companion object {
        /**
         * Only the "key" string goes into the arguments, so init must find the page through the
         * host.
         */
        fun create(key: String): SingleChoiceFragmentLegacy {
            return SingleChoiceFragmentLegacy().withArguments(
                "key" to key,
            )
        }

        fun create(question: QuestionDef): SingleChoiceFragmentLegacy =
            BaseFragment.forQuestion(SingleChoiceFragmentLegacy(), question)
    }
}
