// Plain stand-in for Anko's view helpers (org.jetbrains.anko, not served here), written from the app's
// calls: `find` looks a child view up by id (failing if it is missing), and the write-only properties
// set a view's background/image/text resource or text colour. Only textColor can be read back;
// reading the other properties throws, as a view does not keep the resource id it was given.
package org.jetbrains.anko

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * In Anko a missing id fails in a cast instead of with this IllegalArgumentException.
 */
fun <T : View> View.find(id: Int): T =
    findViewById<T>(id) ?: throw IllegalArgumentException("No view with id $id")

fun <T : View> Dialog.find(id: Int): T =
    findViewById<T>(id) ?: throw IllegalArgumentException("No view with id $id")

/**
 * Anko's no-getter properties throw AnkoException instead.
 */
private fun writeOnly(): Nothing = throw UnsupportedOperationException("This property can only be set")

var View.backgroundResource: Int
    get() = writeOnly()
    set(value) = setBackgroundResource(value)

var ImageView.imageResource: Int
    get() = writeOnly()
    set(value) = setImageResource(value)

var TextView.textResource: Int
    get() = writeOnly()
    set(value) = setText(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var TextView.textColorResource: Int
    get() = writeOnly()
    set(value) = setTextColor(ContextCompat.getColor(context, value))
