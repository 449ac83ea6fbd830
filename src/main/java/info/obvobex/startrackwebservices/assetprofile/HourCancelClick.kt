/*
 * Negative-button handler for the hour input dialog; invoking it does nothing.
 */
package info.obvobex.startrackwebservices.assetprofile

import android.content.DialogInterface

object HourCancelClick : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {}
}
