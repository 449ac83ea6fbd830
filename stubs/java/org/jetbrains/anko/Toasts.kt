// Plain stand-in for Anko's `longToast` (org.jetbrains.anko, not served here), written from the app's
// calls: it shows a real Toast with the given string resource for Toast.LENGTH_LONG.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

/**
 * Anko also has a CharSequence form of longToast.
 */
fun Context.longToast(message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
