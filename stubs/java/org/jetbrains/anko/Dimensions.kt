// Plain stand-in for Anko's `dip` (org.jetbrains.anko, not served here), written from the app's calls:
// it converts a value in density-independent pixels to whole pixels with the display density.
package org.jetbrains.anko

import android.content.Context
import android.view.View

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)
