/*
 * Starts service T as a foreground service, with an Anko-built intent that carries each pair as an
 * extra.
 */
@file:JvmName("NotificationDownloadServiceKt")

package info.obvobex.startrackwebservices.services

import android.content.Context
import androidx.core.content.ContextCompat
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Any> startForegroundService(context: Context, vararg params: Pair<String, Any?>) =
    ContextCompat.startForegroundService(context, AnkoInternals.createIntent(context, T::class.java, params))
