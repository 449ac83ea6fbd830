/*
 * Single static helper that resolves a theme color attribute to a packed color int.
 */
package info.obvobex.lib.jobs.utils

import android.content.Context
import android.util.TypedValue

/**
 * Reads a color attribute of the current theme; 0 when it is not set.
 */
object ColorUtils {
    @JvmStatic
    fun getColorAttribute(context: Context, attr: Int): Int {
        val typedArray = context.obtainStyledAttributes(TypedValue().data, intArrayOf(attr))
        val color = typedArray.getColor(0, 0)
        // The array must be recycled after use, so the color is read before that.
        typedArray.recycle()
        return color
    }
}
