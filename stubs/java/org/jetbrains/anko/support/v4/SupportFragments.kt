// Plain stand-in for Anko's androidx Fragment helpers (org.jetbrains.anko.support.v4, not served here),
// written from the app's calls: startActivity / startActivityForResult build an explicit Intent for
// the activity T with the key/value pairs as extras and start it from the fragment; withArguments
// sets the pairs as the fragment's arguments Bundle and returns the fragment.
package org.jetbrains.anko.support.v4

import android.app.Activity
import androidx.fragment.app.Fragment
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) {
    startActivity(AnkoInternals.createIntent(requireActivity(), T::class.java, params))
}

@Suppress("DEPRECATION")
inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    startActivityForResult(AnkoInternals.createIntent(requireActivity(), T::class.java, params), requestCode)
}

fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any?>): T {
    arguments = AnkoInternals.toBundle(params)
    return this
}
