/*
 * Wraps HtmlCompat so Java callers can turn resource HTML into styled text with one static call.
 */
package info.obvobex.lib.jobs.utils

import android.text.Spanned
import androidx.core.text.HtmlCompat

/**
 * Turns the small HTML of the string resources (bold, line breaks) into styled text.
 */
object SpannableTextUtils {
    @JvmStatic
    fun getSpannedText(text: String): Spanned =
        HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
