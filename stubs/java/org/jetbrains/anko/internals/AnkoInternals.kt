// Plain stand-in for Anko's AnkoInternals (org.jetbrains.anko.internals, not served here), written from
// the app's calls: createIntent builds an explicit Intent for a class with the key/value pairs as
// extras; internalStartActivity builds one and starts it; toBundle puts the pairs into a Bundle
// (also used by support.v4.withArguments).
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

object AnkoInternals {

    /**
     * With no pairs, getExtras() gives an empty Bundle here, but null with Anko's createIntent,
     * which then adds no extras.
     */
    fun createIntent(ctx: Context, clazz: Class<*>, params: Array<out Pair<String, Any?>>): Intent =
        Intent(ctx, clazz).putExtras(toBundle(params))

    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        ctx.startActivity(createIntent(ctx, activity, params))
    }

    internal fun toBundle(params: Array<out Pair<String, Any?>>): Bundle {
        val bundle = Bundle()
        for ((key, value) in params) {
            // Anko throws AnkoException, not IllegalArgumentException, for a type it cannot put.
            when (value) {
                null -> bundle.putSerializable(key, null)
                is Boolean -> bundle.putBoolean(key, value)
                is Byte -> bundle.putByte(key, value)
                is Char -> bundle.putChar(key, value)
                is Short -> bundle.putShort(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                is String -> bundle.putString(key, value)
                is CharSequence -> bundle.putCharSequence(key, value)
                is Bundle -> bundle.putBundle(key, value)
                is Parcelable -> bundle.putParcelable(key, value)
                is Serializable -> bundle.putSerializable(key, value)
                else -> throw IllegalArgumentException(
                    "Extra \"$key\" has unsupported type ${value.javaClass.name}")
            }
        }
        return bundle
    }
}
