/*
 * Keeps the choice in one Calendar that both pickers edit, with dateSet and timeSet recording
 * which parts the user has given. Each pick refreshes the two labels through showValues and then
 * calls writeResult, which subclasses override to decide when and what to store. A stored answer
 * preloads the calendar and both flags, so reopening a page shows it again.
 */
package info.obvobex.formslib.wizard.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Date and time page: the date and the time are picked with the system pickers. The answer is the
 * chosen moment in epoch seconds, written once both parts are set.
 */
open class DateTimeFragment : BaseFragment() {

    /**
     * Starts at the current moment, which is also what the pickers open on before anything is
     * chosen.
     */
    protected val calendar: Calendar = Calendar.getInstance()
    protected var dateSet = false
    protected var timeSet = false

    val dateFormat: DateFormat = SimpleDateFormat("yyyy MMM dd", Locale.getDefault())
    val timeFormat: DateFormat = SimpleDateFormat("hh:mm aa", Locale.getDefault())

    override fun getItemViewId() = R.layout.fragment_page_date_time

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(android.R.id.title).apply {
            text = title
            movementMethod = ScrollingMovementMethod()
        }

        // A stored answer in epoch seconds shows again as both date and time.
        responseValue?.toLongOrNull()?.let {
            calendar.timeInMillis = it * 1000
            dateSet = true
            timeSet = true
        }
        showValues()

        view.findViewById<TextView>(R.id.txtDate).setOnClickListener {
            // DatePickerDialog and Calendar both count months from 0, so the month passes through
            // unchanged; set keeps the hour and minute already chosen.
            DatePickerDialog(requireContext(), { _, year, month, day ->
                calendar.set(year, month, day)
                dateSet = true
                showValues()
                writeResult(calendar, dateSet, timeSet)
            }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH]).show()
        }
        view.findViewById<TextView>(R.id.txtTime).setOnClickListener {
            // The last argument, false, opens the picker in 12-hour mode.
            TimePickerDialog(requireContext(), { _, hour, minute ->
                calendar[Calendar.HOUR_OF_DAY] = hour
                calendar[Calendar.MINUTE] = minute
                timeSet = true
                showValues()
                writeResult(calendar, dateSet, timeSet)
            }, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], false).show()
        }
    }

    private fun showValues() {
        // Returns quietly when called without a view.
        val view = view ?: return
        view.findViewById<TextView>(R.id.txtDate).text =
            if (dateSet) dateFormat.format(calendar.time) else getString(R.string.forms_select_date)
        view.findViewById<TextView>(R.id.txtTime).text =
            if (timeSet) timeFormat.format(calendar.time) else getString(R.string.forms_select_time)
    }

    /**
     * Writes the answer once the parts this page asks for are set.
     */
    open fun writeResult(calendar: Calendar, dateSet: Boolean, timeSet: Boolean) {
        if (dateSet && timeSet) {
            // Seconds are zeroed so the answer is a whole minute; dividing by 1000 then drops the
            // milliseconds.
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            val display = dateFormat.format(calendar.time) + ", " + timeFormat.format(calendar.time)
            setResponse(display, (calendar.timeInMillis / 1000).toString())
        }
    }

    companion object {
        fun create(key: String): DateTimeFragment = withKey(DateTimeFragment(), key)

        fun create(question: QuestionDef): DateTimeFragment = forQuestion(DateTimeFragment(), question)
    }
}
