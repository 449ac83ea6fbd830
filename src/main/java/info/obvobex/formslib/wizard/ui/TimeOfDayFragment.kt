package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import java.util.Calendar

/**
 * selection fragment for time of day selection
 */
class TimeOfDayFragment : DateTimeFragment() {

    /**
     * Reuses the date and time layout of DateTimeFragment but hides the date text, leaving only
     * the time.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.txtDate).visibility = View.GONE
    }

    /**
     * Only a set time is written; a date set alone leaves the answer unchanged.
     */
    override fun writeResult(calendar: Calendar, dateSet: Boolean, timeSet: Boolean) {
        if (timeSet) {
            // Seconds and milliseconds are cleared so the stored value is a whole minute.
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            val display = timeFormat.format(calendar.timeInMillis)
            // Seconds since the start of the day in UTC, for example 1970-01-01 09:30 UTC is
            // 34200; the local time zone is not added back in.
            val value = (calendar.timeInMillis / 1000 % 86400).toString()
            setResponse(display, value)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * create fragment for item with key
         * @param key key of fragment to be displayed
         * @return @see TimeOfDayFragment with question with key = key
         */
        fun create(key: String): TimeOfDayFragment {
            return withKey(TimeOfDayFragment(), key)
        }

        /**
         * create fragment for question
         * @param question question to be displayed
         * @return @see TimeOfDayFragment with question given
         */
        fun create(question: QuestionDef): TimeOfDayFragment {
            return forQuestion(TimeOfDayFragment(), question)
        }

    }

}
