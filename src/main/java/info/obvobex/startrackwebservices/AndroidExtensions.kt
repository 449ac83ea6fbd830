/*
 * Turns a nullable color string into a color int, using black when the string is blank or cannot
 * be parsed.
 */
package info.obvobex.startrackwebservices

import android.graphics.Color

fun String?.parseColor(): Int {
    return try {
        if (this.isNullOrBlank()) Color.BLACK
        else Color.parseColor(this)
    } catch (_: Exception) {
        Color.BLACK
    }
}
