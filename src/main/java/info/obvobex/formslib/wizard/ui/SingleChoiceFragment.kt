/*
 * Shows one wizard question as a single-choice list in a RecyclerView and keeps the response in
 * step with the chosen row. onInitialised moves the option with value "-1" to the end, builds the
 * adapter and restores any saved selection. onViewCreated then attaches the adapter and, for long
 * lists, a search box that filters it. A tap goes through setSelectedOption, which stores the
 * option, writes the response and refreshes the previous row, while edits to the "-1" row's text
 * field rewrite the response as "||text||".
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionOption
import org.jetbrains.anko.support.v4.withArguments

class SingleChoiceFragment : BaseFragment() {

    private lateinit var adapter: SingleChoiceAdapter
    /**
     * Null until a row is tapped or restoreResponse finds a match; each bound option is compared
     * to it by equality to decide which radio button is checked.
     */
    private var selectedOption: QuestionOption? = null
    /**
     * Not cleared when another option is picked, so reselecting the "-1" option shows the earlier
     * text again.
     */
    private var otherText: String = ""
    private lateinit var sortedQuestionOptions: List<QuestionOption>

    /**
     * One watcher shared by every OtherViewHolder; bind removes it before setting the text and
     * re-adds it after, so each field holds it at most once.
     */
    private val otherTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            otherText = s.toString().trim()
            updateResponse()
        }
    }

    override fun onInitialised() {
        super.onInitialised()
        // The "other" option (value "-1") is moved to the end of the list
        sortedQuestionOptions = question.questionOptions?.sortedWith { q1, q2 ->
            if (q1.value == "-1")
                1
            else if (q2.value == "-1")
                -1
            else
                0
        } ?: emptyList()
        // sortedWith is stable, so apart from the "-1" option moving last the options keep their
        // order; a null option list gives an empty adapter.
        adapter = SingleChoiceAdapter(sortedQuestionOptions)

        restoreResponse()
    }

    private fun restoreResponse() {
        val responseValue = responseValue
        // Free text of the "other" option is stored as "||text||"
        if (responseValue != null && responseValue.startsWith("||") && responseValue.endsWith("||")) {
            // Takes the text between the first and last "||": for "||Blue||", indexOf is 0, plus 2
            // gives 2, and lastIndexOf is 6, so the text is "Blue". The selection becomes the "-1"
            // option, or null if the list has none.
            otherText =
                responseValue.substring(responseValue.indexOf("||") + 2, responseValue.lastIndexOf("||"))
            selectedOption = sortedQuestionOptions.firstOrNull { it.value == "-1" }
        } else {
            // A value matching no option leaves nothing selected.
            selectedOption = sortedQuestionOptions.firstOrNull { it.value == responseValue }
        }
    }

    override fun getItemViewId(): Int = R.layout.fragment_single_choice

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The search box appears only for more than 20 options, for example 21; with 20 or fewer
        // it is hidden and no filter is attached.
        if (sortedQuestionOptions.size > 20) {
            requireView().findViewById<EditText>(R.id.search_box).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.search_box).addTextChangedListener(object :
                TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(
                    s: CharSequence?, start: Int, before: Int, count: Int,
                ) {
                    // Filters on each keystroke; an empty box matches every option again.
                    adapter.filter(s.toString().trim())
                }
            })
        } else {
            requireView().findViewById<EditText>(R.id.search_box).visibility = View.GONE
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())
    }

    private fun updateResponse() {
        val option = selectedOption
        when {
            null == option -> setResponse("", "")
            option.value == "-1" -> {
                val otherValue =
                    otherText.trim()
                // With otherText "Blue", the display is the localized "other" label plus ": Blue"
                // and the value is "||Blue||", the form restoreResponse parses.
                setResponse(
                    getString(R.string.forms_lib_other) + ": " + otherValue,
                    "||$otherValue||",
                )
            }

            else -> setResponse(option.display, option.value)
        }
    }

    private fun setSelectedOption(questionOption: QuestionOption) {
        val previousOption = selectedOption
        selectedOption = questionOption
        updateResponse()
        // The tapped row is already checked, so only the previous row is rebound to clear its
        // radio button; the first pick has nothing to refresh.
        if (previousOption != null) {
            adapter.notifyItemChanged(previousOption)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    open inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        protected val radioButton: RadioButton = view.findViewById(R.id.item_radio_button)

        open fun bind(questionOption: QuestionOption) {
            radioButton.text = questionOption.display
            // The listener is removed before setting isChecked so that rebinding a recycled row
            // does not call setSelectedOption.
            radioButton.setOnCheckedChangeListener(null)
            radioButton.isChecked = questionOption == selectedOption
            radioButton.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    setSelectedOption(questionOption)
                }
            }
        }
    }

    inner class OtherViewHolder(view: View) : ItemViewHolder(view) {
        private val textInputLayout: TextInputLayout = view.findViewById(R.id.textInputLayout)
        private val textInput: TextInputEditText = view.findViewById(R.id.textInput)

        override fun bind(questionOption: QuestionOption) {
            val selected = questionOption == selectedOption

            // Detached so that restoring otherText on bind does not rewrite the response.
            textInput.removeTextChangedListener(otherTextWatcher)
            textInput.setText(otherText)

            if (selected) {
                showTextInput()
            } else {
                hideTextInput()
            }

            radioButton.setOnCheckedChangeListener(null)
            radioButton.isChecked = selected
            radioButton.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    setSelectedOption(questionOption)
                    // Shown directly, since setSelectedOption only rebinds the previous row, not
                    // this one.
                    showTextInput()
                }
            }

            textInput.addTextChangedListener(otherTextWatcher)
        }

        private fun hideTextInput() {
            textInputLayout.visibility = View.GONE
        }

        private fun showTextInput() {
            textInputLayout.visibility = View.VISIBLE
        }
    }

    inner class SingleChoiceAdapter(private val items: List<QuestionOption>) :
        RecyclerView.Adapter<ItemViewHolder>() {

        private var filteredItems: ArrayList<QuestionOption> = ArrayList(items)

        override fun getItemCount(): Int {
            return filteredItems.size
        }

        override fun getItemViewType(position: Int): Int {
            val option = filteredItems[position]
            // onCreateViewHolder maps 1 to the layout with a text field and 0 to the plain row.
            return if (option.value == "-1") 1 else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0) {
                val view = inflater.inflate(R.layout.single_choice_item, parent, false)
                ItemViewHolder(view)
            } else {
                val view = inflater.inflate(R.layout.single_choice_item_other, parent, false)
                OtherViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.bind(filteredItems[position])
        }

        fun filter(text: String) {
            // Always filters the full list, case-insensitively on the display text, so both
            // narrowing and widening the query work.
            filteredItems = ArrayList(items.filter { it.display.contains(text, true) })
            notifyDataSetChanged()
        }

        fun notifyItemChanged(questionOption: QuestionOption) {
            // indexOf gives -1 when the option is filtered out, and the range check then skips the
            // notification.
            val index = filteredItems.indexOf(questionOption)

            if (index in 0..<filteredItems.size)
                notifyItemChanged(index)
        }
    }

    companion object {
        fun create(key: String): SingleChoiceFragment {
            return SingleChoiceFragment().withArguments(
                "key" to key,
            )
        }

        fun create(question: QuestionDef): SingleChoiceFragment =
            forQuestion(SingleChoiceFragment(), question)
    }
}
