// Plain stand-in for Anko's `alert {}` (org.jetbrains.anko, not served here), written from the app's
// calls: it creates an AlertBuilder backed by a real android.app.AlertDialog.Builder on this context
// and applies the given configuration; callers then call show() or build().
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    DialogAlertBuilder(this).apply(init)
