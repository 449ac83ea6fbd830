/*
 * afterTextChanged reduces the typed text to a plain amount with plainAmount and formats it with
 * format. It writes the formatted text back only when it differs, then reports both values to the
 * callback. Because formatted text passes back through plainAmount unchanged, a second pass causes
 * no further rewrite.
 */
package info.obvobex.formslib.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Keeps an amount field written with thousand separators, e.g. "1234567.5" shows "1,234,567.5".
 * Each change reports the text to show ("GTQ 1,234,567.5") and the plain amount to store
 * ("1234567.5").
 */
class ThousandSeparatorTextWatcher(
    private val editText: EditText,
    private val currencySymbol: String,
    private val onAmountChanged: (updatedAmount: String, storingAmount: String) -> Unit
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable?) {
        val storing = plainAmount(editable?.toString().orEmpty())
        val formatted = format(storing)
        if (formatted != editable?.toString()) {
            // The watcher is detached while writing; otherwise setText would call afterTextChanged
            // again and report twice.
            editText.removeTextChangedListener(this)
            editText.setText(formatted)
            // The cursor goes to the end, since inserted commas shift any earlier position.
            editText.setSelection(formatted.length)
            editText.addTextChangedListener(this)
        }
        // Called on every change; empty text gives the symbol and a space to show, and an empty
        // amount to store.
        onAmountChanged("$currencySymbol $formatted", storing)
    }

    companion object {
        /** Digits and the first decimal point, at most two decimals: "1,23a4.567" gives "1234.56". */
        fun plainAmount(text: String): String {
            val digits = StringBuilder()
            var decimals = -1
            for (c in text) {
                if (c == '.' && decimals < 0) {
                    decimals = 0
                    digits.append(c)
                } else if (c.isDigit() && decimals < 2) {
                    if (decimals >= 0) decimals++
                    digits.append(c)
                }
            }
            return digits.toString()
        }

        /** Groups the whole part by thousands and keeps the decimals as typed. */
        fun format(plain: String): String {
            if (plain.isEmpty()) return ""
            val point = plain.indexOf('.')
            val whole = if (point >= 0) plain.substring(0, point) else plain
            // A leading point has no whole part, e.g. ".5" shows "0.5". BigDecimal drops leading
            // zeros, so "007" shows "7". Locale.US keeps commas whatever the device locale.
            val grouped = if (whole.isEmpty()) "0"
            else DecimalFormat("#,##0", DecimalFormatSymbols(Locale.US)).format(BigDecimal(whole))
            return if (point >= 0) grouped + plain.substring(point) else grouped
        }
    }
}
