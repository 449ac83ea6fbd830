/*
 * Dialog callback that moves focus back to the job name field so the user can rename the job.
 */
package info.obvobex.lib.jobs

import android.content.DialogInterface

import androidx.appcompat.widget.AppCompatEditText

internal class NewJobSameNameErrorAction(private val activity: NewJobActivity) :
    Function1<DialogInterface, Unit> {

    override fun invoke(it: DialogInterface) {
        activity.findViewById<AppCompatEditText>(R.id.edtJobName).requestFocus()
    }
}
