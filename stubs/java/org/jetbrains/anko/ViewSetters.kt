// Plain stand-in for Anko's resource setter functions (org.jetbrains.anko, not served here), written
// from the app's calls: they set a TextView's text or text colour, or a view's background colour,
// from a string/colour resource. (Kept apart from Views.kt: the same JVM names as its property setters.)
package org.jetbrains.anko

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

fun TextView.setTextResource(resource: Int) = setText(resource)

fun TextView.setTextColorResource(resource: Int) = setTextColor(ContextCompat.getColor(context, resource))

fun View.setBackgroundColorResource(resource: Int) = setBackgroundColor(ContextCompat.getColor(context, resource))
