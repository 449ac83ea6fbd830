/*
 * Dismiss handler for a confirmation dialog; invoking it does nothing.
 */
package info.obvobex.startrackwebservices.assetprofile

import android.content.DialogInterface

object ConfirmCancelClick : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {}
}
