/*
 * Shows one question as a title, a description and a text input, and passes the typed text to
 * setResponse only after typing pauses. Each text change removes the pending dataChangedRunnable,
 * and afterTextChanged stores the text in dataToSend and reposts the runnable NOTIFY_TIME later. A
 * burst of keystrokes therefore yields one setResponse carrying the last text. The soft keyboard
 * is shown when the input gains focus and hidden when setMenuVisibility(false) is called.
 */
package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef

class SingleTextFieldFragment : BaseFragment() {


    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private var handler = Handler()

    override fun getItemViewId(): Int {
        return R.layout.fragment_page_single_text_field
    }

    /**
     * Latest text captured by afterTextChanged and read later by dataChangedRunnable.
     */
    private var dataToSend : String? = null


    /**
     * Sends an empty string when afterTextChanged received a null editable.
     */
    internal var dataChangedRunnable: Runnable = Runnable {
        setResponse(dataToSend ?: "")
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleHeader = view.findViewById<TextView>(android.R.id.title)
        // Throws if the layout has no android.R.id.title view.
        titleHeader!!.text =  getQuestion().text ?: ""
        titleHeader.movementMethod = ScrollingMovementMethod()
        view.findViewById<TextView>(R.id.wizard_text_field_desc).text = getQuestion().descriptionBody

        (requireView().findViewById<EditText>(R.id.edtInput)).hint = getQuestion().text
        (requireView().findViewById<EditText>(R.id.edtInput)).setText(getResponseValue())
        (requireView().findViewById<EditText>(R.id.edtInput)).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                Log.d("RECURSIVE", "BeforeTextChanged")
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                Log.d("RECURSIVE", "OnTextChanged")
                // Cancelling here, before afterTextChanged reposts, keeps at most one callback
                // pending: typing "a" then "b" quickly posts, cancels and reposts, so
                // setResponse("ab") runs 300 ms after the "b".
                handler.removeCallbacks(dataChangedRunnable)
            }

            override fun afterTextChanged(editable: Editable?) {
                Log.d("RECURSIVE", "AfterTextChanged")
                dataToSend = editable?.toString()
                handler.postDelayed(dataChangedRunnable, NOTIFY_TIME)
            }
        })
        (requireView().findViewById<EditText>(R.id.edtInput)).setOnFocusChangeListener{ view, hasFocus ->
            if (hasFocus) showKeyboard(view as EditText)
        }
    }

    private fun showKeyboard (editText: EditText?) {
        editText?.let {
            it.requestFocus()
            requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(it, 0)
        }
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)

        // Returns early when the view or the input field is absent, such as before the view
        // exists.
        view?.findViewById<EditText>(R.id.edtInput) ?: return
        val imm = requireActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (!menuVisible) {
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        }
    }

    companion object {

        /**
         * The amount of time we wait before notifying listeners of data changes.
         */
        private const val NOTIFY_TIME = 300L

        /**
         * Factory method for creating new [SingleTextFieldFragment] instances which will edit
         * the given [QuestionDef].
         */
        fun create(question: QuestionDef): SingleTextFieldFragment =
                forQuestion(SingleTextFieldFragment(), question) as SingleTextFieldFragment

        /**
         * Builds the fragment from a bare key through withKey instead of a full question.
         */
        @VisibleForTesting
        fun create(key: String): SingleTextFieldFragment =
                withKey(SingleTextFieldFragment(), key) as SingleTextFieldFragment
    }
}
