/*
 * Shows the time answer for a question. A stored answer is an epoch-millisecond string: it is
 * parsed and shown as a formatted date and time. With no stored answer, or one that fails to
 * parse, a progress bar runs for one second and then applyTime reads the clock, shows the time and
 * saves it as the response. The Handler that posts that delayed call is kept in a field, so
 * onDestroyView can cancel it once the view is gone. onResume and onPause record the time the
 * fragment is visible and log it.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * fragment that records the current time as the answer
 */
class TimeFragment : BaseFragment() {

    /**
     * Set in onResume and onPause; the difference is only logged as the visible duration.
     */
    private var initTime: Long = 0
    private var endTime: Long = 0
    private var timer: Long = 0
    /**
     * Kept so onDestroyView can drop a pending applyTime post.
     */
    private var timeHandler: Handler? = null

    override fun getItemViewId() = R.layout.fragment_page_time

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val txtTitle = view.findViewById<TextView>(android.R.id.title)
        txtTitle.text = title
        txtTitle.movementMethod = ScrollingMovementMethod()
        // Uses a 12-hour clock with an AM/PM marker in the default locale, the same pattern as
        // applyTime.
        val formatter = SimpleDateFormat("yyyy MMM dd, hh:mm aa", Locale.getDefault())

        // Hidden first and shown again below only when no stored time can be displayed.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        var isTimeFound = false
        val response = responseValue
        // applyTime stores epoch millis as the response value. Text that is not a number leaves
        // isTimeFound false, so a fresh time is captured instead.
        if (!TextUtils.isEmpty(response)) {
            try {
                val mills = java.lang.Long.parseLong(response!!)
                requireView().findViewById<TextView>(R.id.txtTime).text = formatter.format(Date(mills))
                isTimeFound = true
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

        }

        // The Handler is created in onViewCreated, so it posts to the main thread's looper.
        val handler = Handler()
        timeHandler = handler
        if (!isTimeFound) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txtTime).text = ""
            // Waits PROGRESS_TIME (1000 ms) with the progress bar visible before capturing the
            // time.
            handler.postDelayed(::applyTime, PROGRESS_TIME.toLong())
        }
    }

    override fun onResume() {
        super.onResume()
        initTime = System.currentTimeMillis()
        Log.d("TIMER", "onResume: $initTime")
    }

    override fun onPause() {
        super.onPause()
        endTime = System.currentTimeMillis()
        timer = endTime-initTime
        Log.d("TIMER", "onPause: $endTime - duration: $timer")
    }

    /**
     * Reads the clock once, so the shown text and the stored millis value describe the same
     * instant.
     */
    private fun applyTime() {
        val millis = System.currentTimeMillis()
        val formatter = SimpleDateFormat("yyyy MMM dd, hh:mm aa", Locale.getDefault())
                val time = formatter.format(Date(millis))
        requireActivity().runOnUiThread {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txtTime).text = time
        }
        setResponse(time, millis.toString())
    }

    override fun onDestroyView() {
        // Passing null removes every pending post. Without this, applyTime could call requireView
        // after the view is destroyed, which throws IllegalStateException.
        timeHandler?.removeCallbacksAndMessages(null)
        timeHandler = null
        super.onDestroyView()
    }

    companion object {
        private const val PROGRESS_TIME = 1000

        /**
         * create fragment for item with key
         * @param key key of fragment to be displayed
         * @return @see TimeFragment with question with key = key
         */
        fun create(key: String): TimeFragment {
            return withKey(TimeFragment(), key)
        }

        /**
         * create fragment for question
         * @param question question to be displayed
         * @return @see TimeFragment with question given
         */
        fun create(question: QuestionDef): TimeFragment {
            return forQuestion(TimeFragment(), question)
        }

    }

}
