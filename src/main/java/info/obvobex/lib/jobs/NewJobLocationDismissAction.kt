/*
 * No-op button callback; the dialog simply closes.
 */
package info.obvobex.lib.jobs

import android.content.DialogInterface

internal object NewJobLocationDismissAction : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
        return Unit
    }
}
