/*
 * A dialog callback that ignores the dialog it is given, for use where a (DialogInterface) -> Unit
 * action is required.
 */
package info.obvobex.lib.pois.newpoi

import android.content.DialogInterface

internal object CustomFieldsErrorDialogAction : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        // Intentionally does nothing
    }
}
