/*
 * Shows a money question: its title, a currency symbol and an amount field whose
 * ThousandSeparatorTextWatcher passes each changed amount to setResponse. The keyboard is shown
 * when the field gains focus and hidden when setMenuVisibility reports that the fragment is no
 * longer visible.
 */
package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.utils.ThousandSeparatorTextWatcher

class MoneyFragment : BaseFragment() {

    override fun getItemViewId() = R.layout.fragment_page_money

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Question title, scrollable when it is long
        requireView().findViewById<TextView>(android.R.id.title).apply {
            text = question.text ?: ""
            movementMethod = ScrollingMovementMethod()
        }

        // A null subtype gives GTQ without consulting config; a blank one falls back to config's
        // currencySymbol, then to GTQ if that is null. Example: subtype "" with config symbol
        // "USD" gives USD.
        val currencySymbol = question.subtype?.ifBlank { question.config?.currencySymbol } ?: "GTQ"

        // Set currency text
        requireView().findViewById<TextView>(R.id.money_page_currency).text = currencySymbol

        // Set amount if response is available
        requireView().findViewById<AppCompatEditText>(R.id.edtInput).let { moneyEditText ->
            moneyEditText.addTextChangedListener(
                ThousandSeparatorTextWatcher(
                    moneyEditText, currencySymbol
                ) { updatedAmount, storingAmount -> setResponse(updatedAmount, storingAmount) })
            // The watcher is attached first, so this initial text also passes through it: the
            // stored response, or 0.00 when there is none or it is empty.
            responseValue?.takeIf { it.isNotEmpty() }?.let {
                moneyEditText.setText(it)
            } ?: moneyEditText.setText("0.00")

            setInputType()
            moneyEditText.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    showKeyboard(view as AppCompatEditText)
                }
            }
        }
    }

    private fun setInputType() {
        // Digits and a decimal point only; without the signed flag, negative amounts cannot be
        // typed.
        requireView().findViewById<AppCompatEditText>(R.id.edtInput).inputType =
               InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }

    private fun showKeyboard(editText: AppCompatEditText) {
        editText.requestFocus()
        // Forcing this soft input mode on the activity window keeps the keyboard up, in addition
        // to the direct showSoftInput request.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        view?.findViewById<AppCompatEditText>(R.id.edtInput)?.apply {
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (!menuVisible) {
                // Hiding needs the fragment view's window token, which is null once the view is
                // detached, so the call is skipped in that case.
                view?.let { v ->
                    if (v.windowToken != null) {
                        imm.hideSoftInputFromWindow(v.windowToken, 0)
                    }
                }
            }
        }
    }

    companion object {
        @Deprecated("", ReplaceWith("MoneyFragment.create(QuestionDef)"))
        fun create(key: String) =
            withKey(MoneyFragment(), key) as MoneyFragment

        fun create(question: QuestionDef) =
            forQuestion(MoneyFragment(), question) as MoneyFragment
    }
}
