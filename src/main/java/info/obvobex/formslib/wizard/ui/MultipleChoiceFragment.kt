/*
 * Shows a multiple-choice question as a list of checkboxes and keeps the chosen option values in
 * selectedValues, with the value "-1" standing for a free-text "Other" answer. onInitialised moves
 * "-1" to the end of the options, builds the adapter and parses any earlier response back into
 * selectedValues and otherText. Each checkbox toggle or edit of the Other text goes through
 * add/removeSelectedOption or otherTextWatcher to updateResponse, which rebuilds the stored value
 * and a bulleted display. adapter and sortedQuestionOptions are lateinit and set in onInitialised,
 * so it has to run before onViewCreated uses them.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionOption
import org.jetbrains.anko.support.v4.withArguments

class MultipleChoiceFragment : BaseFragment() {

    private lateinit var adapter: MultipleChoiceAdapter
    private lateinit var sortedQuestionOptions: List<QuestionOption>
    /**
     * Kept trimmed, and only written into the response while "-1" is among selectedValues and the
     * text is not blank.
     */
    private var otherText: String = ""
    private val selectedValues = mutableListOf<String>()

    /**
     * One watcher instance is shared so OtherViewHolder.bind can detach it before setting text and
     * attach it again afterwards.
     */
    private val otherTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            otherText = s.toString().trim()
            updateResponse()
        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    companion object {
        fun create(key: String): MultipleChoiceFragment {
            return MultipleChoiceFragment().withArguments(
                "key" to key
            )
        }

        fun create(question: QuestionDef): MultipleChoiceFragment {
            return forQuestion(MultipleChoiceFragment(), question)
        }
    }

    override fun onInitialised() {
        super.onInitialised()
        // sortedWith is a stable sort, so only "-1" moves; for example [a, -1, b] becomes [a, b,
        // -1]. A null option list gives an empty list.
        sortedQuestionOptions = question.questionOptions?.sortedWith { o1, o2 ->
            when {
                o1.value == "-1" -> 1 // "Other" at the end
                o2.value == "-1" -> -1
                else -> 0
            }
        } ?: emptyList()
        adapter = MultipleChoiceAdapter(sortedQuestionOptions)
        restoreResponse()
    }

    private fun restoreResponse() {
        // Parses the format that updateResponse writes. For example, "a,b,||free text||" gives
        // startOtherIndex 4 and endOtherIndex 15, so otherText is "free text" and "-1" is added.
        // The prefix cut at index 3 leaves "a,b", which splits into a and b.
        var currentResponse = getResponseValue()

        if(currentResponse != null) {
            // Check if the response includes "other" text
            val startOtherIndex = currentResponse.indexOf("||")
            if (startOtherIndex != -1) {
                val endOtherIndex = currentResponse.lastIndexOf("||")
                if(endOtherIndex != -1) {
                    selectedValues.add("-1")
                    otherText = currentResponse.substring(startOtherIndex + 2, endOtherIndex)
                }
                // Subtracting 1 drops the comma before the "||" marker. When the marker is at
                // index 0 there is no comma, so the cut yields an empty prefix.
                currentResponse = currentResponse.substring(0, startOtherIndex - if (startOtherIndex == 0) 0 else 1)

            }

            selectedValues.addAll(currentResponse.split(","))
        }
    }

    override fun getItemViewId() = R.layout.fragment_single_choice

    /**
     * Uses the IDs search_box and recyclerView from the layout returned by getItemViewId.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // show a search box if the list is too long
        if (sortedQuestionOptions.size > 20) {
            requireView().findViewById<EditText>(R.id.search_box).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.search_box).addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    adapter.filter(s.toString().trim())
                }
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            })
        } else {
            requireView().findViewById<EditText>(R.id.search_box).visibility = View.GONE
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
    }

    private fun updateResponse() {
        // Walks sortedQuestionOptions rather than selectedValues, so the output follows option
        // order and skips selected values that match no option. For example, with options a, b,
        // -1, selection [b, -1, a] and otherText "x", the value is "a,b,||x||".
        val selectedItems = sortedQuestionOptions.filter { selectedValues.contains(it.value) }
        val newValue = selectedItems
            .mapNotNull { if (it.value == "-1") {
                val otherResponse = otherText.trim()
                if(otherResponse.isNotBlank())
                        "||$otherResponse||"
                else
                    null
                } else
                    it.value }
            .joinToString(",")

        // bulleted list display
        val newDisplay = selectedItems.mapNotNull { if (it.value == "-1") { val otherResponse = otherText.trim(); if(otherResponse.isNotBlank()) getString(R.string.forms_lib_other) + ": " + otherResponse else null } else it.display}.joinToString(separator = "\n  • ", prefix = "  • ")
        // The display and the value are built from the same selectedItems, so a blank Other text
        // is left out of both.
        setResponse(newDisplay, newValue)
    }

    /**
     * The contains check keeps each value at most once, so remove (which drops the first match)
     * clears it fully.
     */
    private fun addSelectedOption(questionOption: QuestionOption) {
        if(!selectedValues.contains(questionOption.value))
            selectedValues.add(questionOption.value)
        updateResponse()
    }

    private fun removeSelectedOption(questionOption: QuestionOption) {
        selectedValues.remove(questionOption.value)
        updateResponse()
    }

    inner class MultipleChoiceAdapter(private val items: List<QuestionOption>) : RecyclerView.Adapter<ItemViewHolder>() {

        /**
         * Filtering always starts again from the full items list, so an empty search text brings
         * back every option; matching is a case-insensitive substring test on display.
         */
        private var filteredItems = ArrayList(items)

        override fun getItemCount() = filteredItems.size

        /**
         * Type 1 makes onCreateViewHolder inflate the Other layout with its text field.
         */
        override fun getItemViewType(position: Int): Int {
            return if (filteredItems[position].value == "-1") {
                1
            } else {
                0
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return if(viewType == 0) {
                ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.multiple_choice_item, parent, false))
            } else {
                OtherViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.multiple_choice_item_other, parent, false))
            }
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.bind(filteredItems[position])
        }

        fun filter(text: String) {
            filteredItems = ArrayList(items.filter { it.display.contains(text, true) })
            this.notifyDataSetChanged()
        }

    }

    inner class OtherViewHolder(view: View) : ItemViewHolder(view) {

        private val textInputLayout = view.findViewById<TextInputLayout>(R.id.textInputLayout)
        private val textInput = view.findViewById<TextInputEditText>(R.id.textInput)

        /**
         * The watcher is removed before setText so that filling a recycled view does not fire
         * updateResponse. It is added back only at the end, after the view reflects the current
         * state.
         */
        override fun bind(questionOption: QuestionOption) {
            val selected = selectedValues.contains(questionOption.value)
            textInput.removeTextChangedListener(otherTextWatcher)
            textInput.setText(otherText)
            if(selected) {
                showTextInput()
            } else {
                hideTextInput()
            }

            // The old listener is cleared before isChecked is set. Otherwise the listener from the
            // option this view held before would fire and change that option's selection.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = selected
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                if(isChecked) {
                    addSelectedOption(questionOption)
                    // The text field is visible only while Other is checked, matching what bind
                    // shows on rebinding.
                    showTextInput()
                } else {
                    removeSelectedOption(questionOption)
                    hideTextInput()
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

    open inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Protected so OtherViewHolder can rewire the same checkbox in its own bind.
         */
        protected val checkBox = view.findViewById<CheckBox>(R.id.item_checkbox)

        open fun bind(questionOption: QuestionOption) {
            checkBox.text = questionOption.display
            // As in OtherViewHolder, the listener is cleared first so that restoring the checked
            // state on a recycled view does not call add or remove for a different option.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = selectedValues.contains(questionOption.value)
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                if(isChecked) {
                    addSelectedOption(questionOption)
                } else {
                    removeSelectedOption(questionOption)
                }
            }
        }
    }
}
