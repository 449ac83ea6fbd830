/*
 * Two levels only: verbose messages, and warnings with an optional throwable.
 */
package info.obvobex.lib.log

/**
 * Logging used by the libraries; the app decides where the lines go.
 */
interface Logger {
    fun v(message: String)

    fun w(message: String, throwable: Throwable? = null)
}
