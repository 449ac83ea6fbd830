/*
 * Shows a question's text above a numeric edit field, fills the field with the stored response,
 * and writes typed text back through setResponse after a short pause. Each edit cancels the
 * pending write in onTextChanged and reschedules it in afterTextChanged, so only the text present
 * 300 ms after the last change is sent. Focusing the field raises the soft keyboard, and
 * setMenuVisibility hides it again when menu visibility is turned off.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText

import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef

open class NumberFragment : BaseFragment() {
    /**
     * The returned layout must provide a view with id edtInput; the lookups below use the result
     * without a null check and fail if it is missing.
     */
    override fun getItemViewId(): Int {
        return R.layout.fragment_page_number
    }

    companion object {
        fun create(key: String): NumberFragment {
            return withKey(NumberFragment(), key) as NumberFragment
        }

        fun create(question: QuestionDef): NumberFragment {
            return forQuestion(NumberFragment(), question) as NumberFragment
        }

        /**
         * Delay in milliseconds between the last text change and the write to the model; typing
         * faster than this keeps postponing the write.
         */
        private const val NOTIFY_TIME = 300L
    }

    /**
     * Putting this in a handler so UI events can interrupts it before writing to the model.
     */

    private val handler = Handler()
    /**
     * Latest text seen by afterTextChanged; the runnable reads it only when it fires, so the write
     * sends the newest text, and null becomes an empty string.
     */
    private var dataToSend: String? = null

    internal var dataChangedRunnable: Runnable = Runnable {
        setResponse(dataToSend ?: "")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(android.R.id.title).apply {
            text = question.text ?: ""
            movementMethod = ScrollingMovementMethod()
        }

        // The stored value is set before the watcher is attached, so filling the field does not
        // schedule a write of the same value back.
        requireView().findViewById<AppCompatEditText>(R.id.edtInput).setText(responseValue)
        setInputType()

        // keep data normalized between data model and edit text view via callbacks
        requireView().findViewById<AppCompatEditText>(R.id.edtInput)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    Log.d("LOOPINGERR", "NumberFragment: ${question.text} > afterTextChanged")
                    dataToSend = editable?.toString()
                    // postDelayed does not cancel earlier posts, but onTextChanged runs just
                    // before this for the same edit and removes any pending runnable, so at most
                    // one write is queued. Example: typing 1, 2, 5 within 300 ms sends only "125".
                    handler.postDelayed(dataChangedRunnable, NOTIFY_TIME)
                }

                override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
                override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                    handler.removeCallbacks(dataChangedRunnable)
                }
            })

        requireView().findViewById<AppCompatEditText>(R.id.edtInput).setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
              showKeyboard(view as AppCompatEditText)
            }
        }
    }

    private fun setInputType () {
        // Number class with the decimal flag lets the keyboard enter digits and a decimal point;
        // no signed flag is set.
        requireView().findViewById<AppCompatEditText>(R.id.edtInput).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }

    private fun showKeyboard(editText: AppCompatEditText) {
        editText.requestFocus()
        // Forcing the window's soft input state to visible and then asking the input method
        // directly raises the keyboard as focus arrives.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val imm = requireContext().getSystemService(
            AppCompatActivity.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        imm.showSoftInput(editText, 0)

    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        view?.findViewById<AppCompatEditText>(R.id.edtInput)?.let {
            val imm = requireActivity().getSystemService(
                AppCompatActivity.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            // Hides the keyboard only when menu visibility is turned off and the view still has a
            // window token; otherwise nothing happens.
            if (!menuVisible && view != null) {
                if(view?.windowToken != null){
                    imm.hideSoftInputFromWindow(view?.windowToken, 0)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
