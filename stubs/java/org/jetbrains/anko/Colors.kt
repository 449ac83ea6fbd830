// Plain stand-in for Anko's `withAlpha` (org.jetbrains.anko, not served here), written from the app's
// calls: it returns the ARGB colour with its alpha byte replaced by the given value (0..255).
package org.jetbrains.anko

fun Int.withAlpha(alpha: Int): Int {
    require(alpha in 0..255) { "alpha must be in 0..255, was $alpha" }
    return (this and 0x00FFFFFF) or (alpha shl 24)
}
