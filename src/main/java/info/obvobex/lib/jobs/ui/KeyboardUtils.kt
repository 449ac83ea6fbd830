/*
 * Extension helpers that open or close the soft keyboard through the InputMethodManager of the
 * given context.
 */
package info.obvobex.lib.jobs.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Focuses the view and opens the soft keyboard for it.
 */
internal fun View.forceShowKeyboard(context: Context) {
    // Focus comes first so the keyboard has a view to attach to.
    requestFocus()
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

internal fun View.hideSoftKeyboard(context: Context) {
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The view's window token picks the window whose keyboard is hidden.
    manager.hideSoftInputFromWindow(windowToken, 0)
}
