package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.ListFragment

import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef

import org.jetbrains.anko.support.v4.withArguments

/**
 * Display the specified (multiple) choices, and return the zero or more
 * options which are selected.
 */
class MultipleChoiceFragmentLegacy : ListFragment() {
    private lateinit var question: QuestionDef

    private val mDisplayChoices = mutableListOf<String>()
    private val mValueChoices = mutableListOf<String>()
    private lateinit var mCallbacks: PageFragmentCallbacks

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Runs on every view creation, so the question, callbacks and choice lists are rebuilt
        // from arguments each time the view is recreated.
        init()
        return inflater.inflate(R.layout.fragment_page, container, false)
    }

    private fun init() {
        // A missing "question" argument fails fast here rather than later when the title is bound.
        question = arguments?.getParcelable<QuestionDef>("question")
                ?: throw IllegalArgumentException("QuestionDef must be provided")
        // The host activity is the only route for reading and saving responses, so any other host
        // is rejected before the view exists.
        if (activity !is PageFragmentCallbacks)
            throw ClassCastException("Activity must implement PageFragmentCallbacks")
        mCallbacks = activity as PageFragmentCallbacks


        // Create arrays containing the valueChoices and displayChoices from the questionDef
        val choices = question.questionOptions?.map { it.display to it.value }
                .orEmpty()
        // Cleared before refilling so a recreated view does not append duplicate choices; both
        // lists stay index-aligned with the question options.
        with(mDisplayChoices) {
            clear()
            addAll(choices.map { it.first })
        }
        with(mValueChoices) {
            clear()
            addAll(choices.map { it.second })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(android.R.id.title).apply {
            text = question.text
            movementMethod = ScrollingMovementMethod()
        }

        // The adapter shares mDisplayChoices, so a list position indexes the same option in
        // mValueChoices.
        listAdapter = ArrayAdapter<String>(requireActivity(),
            android.R.layout.simple_list_item_multiple_choice, android.R.id.text1,
            mDisplayChoices)

        // Allow multiple items to be checked
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE

        //Set any items that were previously chosen.
        val mResponseString = mCallbacks.getQuestionResponseValue(question.id)
        // The stored value is split on commas with surrounding spaces dropped, e.g. "a , b" gives
        // ["a", "b"]. An empty string still yields one empty entry, which only matches an option
        // whose value is blank.
        val responseArray = mResponseString?.split("""\s*,\s*""".toRegex())
        if (responseArray?.isNotEmpty() == true) {
            fillSelectedOptions(responseArray)
        }
    }

    private fun fillSelectedOptions(selectedOptions: List<String>) {
        // Each option is checked at most once, at the first matching stored value; stored values
        // that match no option are ignored.
        for (i in mValueChoices.indices) {
            var j = 0
            val it1 = mValueChoices[i].trim()
            while (j < selectedOptions.size) {
                val it2 = selectedOptions[j].trim()
                Log.d("MCALLBACKS","Comparing: $it1 to $it2")
                if(it1 == it2){
                    Log.d("MCALLBACKS", "adding: $it1")
                    listView.setItemChecked(i, true)
                    break
                }
                j++
            }
        }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // Sets the value of the QuestionDef based on currently selected responses.
        // This needs to store both the item's value and its display text

        // Concatenate the all the currently checked items

        // Walk through the sparse array to maintain order
        //TODO Should this maintain order? Should this only handle one choice per question?

        val checked = listView.checkedItemPositions

        //Get indices of selected items
        val selectedIndices = (0 until checked.size()).filter { checked.valueAt(it) }

        // keyAt gives the list position, so the values come out in ascending position order, not
        // in the order they were tapped.
        val selectedPairs = selectedIndices.asSequence()
                .map { checked.keyAt(it) }
                .map { mValueChoices[it] to mDisplayChoices[it] }
                .asIterable()

        // Values are joined with "," and display texts with ", ", e.g. "a,b" and "A, B"; with
        // nothing checked both are empty strings.
        val valueString = StringBuilder()
        val displayString = StringBuilder()

        selectedPairs.forEach { (value, display) ->
            if(valueString.isNotEmpty()){
                // Separate entries with a comma
                valueString.append(",")
                displayString.append(", ")
            }
            valueString.append(value) // Add the current option
            displayString.append(display)
        }

        // The whole selection is written back on every tap, then persisted straight away.
        mCallbacks.setQuestionResponse(question.id, displayString.toString(), valueString.toString())
        mCallbacks.savePendingSurveyState()
    }

    companion object {
        /**
         * This overload only stores a "key" argument; init still needs a "question" argument and
         * throws without one.
         */
        fun create(key: String): MultipleChoiceFragmentLegacy {
            return MultipleChoiceFragmentLegacy().withArguments("key" to key)
        }

        fun create(question: QuestionDef): MultipleChoiceFragmentLegacy {
            return BaseFragment.forQuestion(MultipleChoiceFragmentLegacy(), question) as MultipleChoiceFragmentLegacy
        }
    }
}
