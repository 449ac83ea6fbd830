/*
 * Offers the same pause-then-send text entry as SingleTextFieldFragment, but splits it into open
 * hooks so subclasses can change the input type and how text becomes responses. The watcher added
 * in onViewCreated only forwards to the fragment's own onTextChanged and afterTextChanged.
 * Together these cancel and repost dataChangedRunnable, which passes both a display string and a
 * value to setResponse. The keyboard is shown on focus and hidden when setMenuVisibility(false) is
 * called.
 */
package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef

open class  TextFragment : BaseFragment() {

    override fun getItemViewId(): Int {
        return R.layout.fragment_page_text
    }


    /**
     * Null when the editable is null, while displayResponse falls back to an empty string.
     */
    internal var valueResponse: String? = null
    private var handler = Handler()


    /**
     * Reads displayResponse and valueResponse when it runs, so it sends whatever the last
     * afterTextChanged stored.
     */
    internal var dataChangedRunnable: Runnable = Runnable {
        setResponse(displayResponse, valueResponse)
    }

    internal var displayResponse: String = ""

    /**
     * An override must still post dataChangedRunnable, or edits never reach setResponse.
     */
    open fun afterTextChanged(editable: Editable?) {
        displayResponse = editable?.toString() ?: ""
        valueResponse = editable?.toString()
        handler.postDelayed(dataChangedRunnable, DEFAULT_NOTIFY_TIME)
    }

    /**
     * Runs before afterTextChanged for each edit, so the earlier pending send is dropped before a
     * new one is posted.
     */
    open fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
        handler.removeCallbacks(dataChangedRunnable)
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleHeader = view.findViewById<TextView>(android.R.id.title)
        titleHeader!!.text =  getTitle()
        titleHeader.movementMethod = ScrollingMovementMethod()

        (requireView().findViewById<EditText>(R.id.edtInput)).setText(getResponseDisplay())

        // Called after the saved display text is set and before the watcher is added, so neither
        // step triggers a send.
        setInputType()
        (requireView().findViewById<EditText>(R.id.edtInput)).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                this@TextFragment.onTextChanged(s, start, before, count)

            }

            override fun afterTextChanged(editable: Editable?) {
                this@TextFragment.afterTextChanged(editable)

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

    /**
     * Default is plain text; subclasses override this to apply another input type to the same
     * field.
     */
    open fun setInputType () {
        (requireView().findViewById<EditText>(R.id.edtInput)).inputType = InputType.TYPE_CLASS_TEXT
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)

        view?.findViewById<EditText>(R.id.edtInput) ?: return
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (!menuVisible) {
            // Skips hiding when the view is gone or has no window token yet.
            view?.windowToken?.let{ imm.hideSoftInputFromWindow(it, 0)
            }
        }
    }

    companion object {

        /**
         * The amount of time we wait before notifying listeners of data changes.
         */
        const val DEFAULT_NOTIFY_TIME = 300L

        /**
         * Factory method for creating new [TextFragment] instances which will edit
         * the given [QuestionDef].
         */
        fun create(question: QuestionDef): TextFragment =
                forQuestion(TextFragment(), question) as TextFragment

        /**
         * Builds the fragment from a bare key through withKey instead of a full question.
         */
        @VisibleForTesting
        fun create(key: String): TextFragment =
                withKey(TextFragment(), key) as TextFragment
    }
}
