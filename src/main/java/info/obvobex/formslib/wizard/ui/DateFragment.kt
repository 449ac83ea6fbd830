/*
 * Reuses the date and time page, hiding the time field and overriding writeResult so that the
 * answer depends only on the date.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import java.util.Calendar

/**
 * Date page: the date and time layout with the time hidden. The answer is the chosen day's start in
 * epoch seconds.
 */
class DateFragment : DateTimeFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txtTime).visibility = View.GONE
    }

    override fun writeResult(calendar: Calendar, dateSet: Boolean, timeSet: Boolean) {
        if (dateSet) {
            // Resetting the shared calendar to midnight in the device time zone makes the same day
            // always give the same seconds, whatever time was loaded or picked before.
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            setResponse(dateFormat.format(calendar.time), (calendar.timeInMillis / 1000).toString())
        }
    }

    companion object {
        fun create(key: String): DateFragment = withKey(DateFragment(), key)

        fun create(question: QuestionDef): DateFragment = forQuestion(DateFragment(), question)
    }
}
