/*
 * Adds extension functions on Timber that take the log message as a lambda: a generic log that
 * takes an explicit priority, and one function for each android.util.Log level. Each checks
 * isLoggable with a null tag and only then builds the message and passes it to rawLog.
 */
package timber.log

import android.util.Log.ASSERT
import android.util.Log.DEBUG
import android.util.Log.ERROR
import android.util.Log.INFO
import android.util.Log.VERBOSE
import android.util.Log.WARN

/**
 * Because the function is inline, the message lambda is inlined at the call site. It runs only
 * when the priority is loggable, so costly string building is skipped otherwise.
 */
public inline fun Timber.log(
  priority: Int,
  throwable: Throwable? = null,
  message: () -> String,
) {
  if (isLoggable(priority, null)) {
    rawLog(priority, null, throwable, message())
  }
}

public inline fun Timber.assert(
  throwable: Throwable? = null,
  message: () -> String,
) {
  if (isLoggable(ASSERT, null)) {
    rawLog(ASSERT, null, throwable, message())
  }
}

public inline fun Timber.error(
  throwable: Throwable? = null,
  message: () -> String,
) {
  if (isLoggable(ERROR, null)) {
    rawLog(ERROR, null, throwable, message())
  }
}

public inline fun Timber.warn(
  throwable: Throwable? = null,
  message: () -> String,
) {
  if (isLoggable(WARN, null)) {
    rawLog(WARN, null, throwable, message())
  }
}

public inline fun Timber.info(
  throwable: Throwable? = null,
  message: () -> String,
) {
  if (isLoggable(INFO, null)) {
    rawLog(INFO, null, throwable, message())
  }
}

public inline fun Timber.debug(
  throwable: Throwable? = null,
  message: () -> String,
) {
  if (isLoggable(DEBUG, null)) {
    rawLog(DEBUG, null, throwable, message())
  }
}

public inline fun Timber.verbose(
  throwable: Throwable? = null,
  message: () -> String,
) {
  if (isLoggable(VERBOSE, null)) {
    rawLog(VERBOSE, null, throwable, message())
  }
}
