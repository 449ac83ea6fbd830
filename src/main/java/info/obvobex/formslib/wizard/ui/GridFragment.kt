/*
 * onInitialised rebuilds the selection map from the stored JSON. The view draws one row of buttons
 * per question row, each checked from that map. After every toggle the map is updated, and both a
 * readable summary and the JSON are written back through setResponse.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef

/**
 * Grid page: one choice per row among the question's columns (several when the question allows
 * multiple). The answer is a JSON map of row value to the chosen column values, e.g. {"1":[2]}.
 */
class GridFragment : BaseFragment() {

    private val gson = Gson()
    /**
     * Maps row value to chosen column values; insertion order keeps rows in the order first
     * answered, in both the summary and the JSON.
     */
    private val selected = LinkedHashMap<Int, MutableList<Int>>()

    override fun getItemViewId() = R.layout.fragment_page_grid

    override fun onInitialised() {
        super.onInitialised()
        selected.clear()
        val stored = responseValue
        if (!stored.isNullOrBlank()) {
            try {
                // Gson reads the JSON object's string keys, such as "1", back into Int row values.
                val map: Map<Int, List<Int>>? =
                    gson.fromJson(stored, object : TypeToken<Map<Int, List<Int>>>() {}.type)
                map?.forEach { (row, columns) -> selected[row] = columns.toMutableList() }
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(android.R.id.title).apply {
            text = title
            movementMethod = ScrollingMovementMethod()
        }
        val multiple = question.config?.allowMultiple == true
        val container = view.findViewById<LinearLayout>(R.id.gridContainer)
        container.removeAllViews()
        question.rows.orEmpty().forEach { row ->
            val rowView = View.inflate(requireContext(), R.layout.grid_row_item, null)
            rowView.findViewById<TextView>(R.id.txtRowTitle).text = row.display
            val options = rowView.findViewById<RadioGroup>(R.id.rowOptions)
            question.columns.orEmpty().forEach { column ->
                val button: CompoundButton = if (multiple) CheckBox(requireContext()) else RadioButton(requireContext())
                button.id = View.generateViewId()
                button.text = column.display
                // The checked state is set before the listener, so restoring a stored answer does
                // not write it again.
                button.isChecked = selected[row.value]?.contains(column.value) == true
                button.setOnCheckedChangeListener { _, isChecked ->
                    onCellChanged(row.value, column.value, isChecked, multiple)
                }
                options.addView(button)
            }
            container.addView(rowView)
        }
    }

    private fun onCellChanged(row: Int, column: Int, isChecked: Boolean, multiple: Boolean) {
        val columns = selected.getOrPut(row) { mutableListOf() }
        if (isChecked) {
            // In single mode a check replaces the row's list, e.g. [2] becomes [3]. The uncheck of
            // the former button then finds nothing left to remove, or, if it comes first, empties
            // the row before the check refills it.
            if (!multiple) columns.clear()
            if (!columns.contains(column)) columns.add(column)
        } else {
            columns.remove(column)
        }
        // Rows with no choice are dropped, so an empty map means the grid is unanswered.
        if (columns.isEmpty()) selected.remove(row)
        writeResult()
    }

    private fun writeResult() {
        // Clearing every cell stores an empty display and value, which isCompleted reads as
        // unanswered.
        if (selected.isEmpty()) {
            setResponse("", "")
            return
        }
        val rows = question.rows.orEmpty()
        val columns = question.columns.orEmpty()
        // Each line is "row: column, column", falling back to the raw numbers when a value has no
        // matching row or column.
        val display = selected.entries.joinToString("\n") { (row, values) ->
            val rowName = rows.firstOrNull { it.value == row }?.display ?: row.toString()
            val names = values.map { v -> columns.firstOrNull { it.value == v }?.display ?: v.toString() }
            "$rowName: ${names.joinToString(", ")}"
        }
        setResponse(display, gson.toJson(selected))
    }

    companion object {
        fun create(question: QuestionDef): GridFragment = forQuestion(GridFragment(), question)
    }
}
