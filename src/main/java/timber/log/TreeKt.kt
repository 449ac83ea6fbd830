/*
 * Adds lazy logging shortcuts to Tree. Each one asks isLoggable with a null tag and, only if that
 * passes, builds the message and hands the priority, null tag, throwable and text to rawLog. The
 * level-named variants fix the priority to the matching android.util.Log constant.
 */
package timber.log

import android.util.Log

/**
 * The function is inline, so the message lambda is expanded at the call site. It is never
 * evaluated when the priority is filtered out, which skips costly string building.
 */
internal inline fun Tree.log(
    priority: @Priority Int,
    throwable: Throwable? = null,
    message: () -> String
) {
    if (isLoggable(priority, null)) rawLog(priority, null, throwable, message())
}

internal inline fun Tree.assert(throwable: Throwable? = null, message: () -> String) {
    if (isLoggable(Log.ASSERT, null)) rawLog(Log.ASSERT, null, throwable, message())
}

internal inline fun Tree.error(throwable: Throwable? = null, message: () -> String) {
    if (isLoggable(Log.ERROR, null)) rawLog(Log.ERROR, null, throwable, message())
}

internal inline fun Tree.warn(throwable: Throwable? = null, message: () -> String) {
    if (isLoggable(Log.WARN, null)) rawLog(Log.WARN, null, throwable, message())
}

internal inline fun Tree.info(throwable: Throwable? = null, message: () -> String) {
    if (isLoggable(Log.INFO, null)) rawLog(Log.INFO, null, throwable, message())
}

internal inline fun Tree.debug(throwable: Throwable? = null, message: () -> String) {
    if (isLoggable(Log.DEBUG, null)) rawLog(Log.DEBUG, null, throwable, message())
}

internal inline fun Tree.verbose(throwable: Throwable? = null, message: () -> String) {
    if (isLoggable(Log.VERBOSE, null)) rawLog(Log.VERBOSE, null, throwable, message())
}
