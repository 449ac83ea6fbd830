// Plain stand-in for Anko's intent helpers (org.jetbrains.anko, not served here), written from the
// app's calls: they build an explicit Intent for the component T, put the key/value pairs in as
// extras, and start it (for a result where asked) from a Context, an Activity or an android.app.Fragment.
package org.jetbrains.anko

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Takes no key/value pairs here, unlike Anko's intentFor, whose pairs go into the Intent as
 * extras.
 */
inline fun <reified T : Any> Context.intentFor(): Intent = Intent(this, T::class.java)

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    AnkoInternals.internalStartActivity(this, T::class.java, params)
}

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    startActivityForResult(AnkoInternals.createIntent(this, T::class.java, params), requestCode)
}

@Suppress("DEPRECATION")
inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    startActivityForResult(AnkoInternals.createIntent(activity, T::class.java, params), requestCode)
}
