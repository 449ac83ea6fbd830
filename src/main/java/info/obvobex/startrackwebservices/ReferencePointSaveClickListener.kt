/*
 * Checks the name typed for a new group, then creates the group with the chosen color. A name that
 * is blank or already used keeps the dialog open, and only a valid name dismisses it.
 */
package info.obvobex.startrackwebservices

import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.android.material.textfield.TextInputEditText

import info.obvobex.startrackwebservices.app.StartrackApp

import kotlin.jvm.internal.Ref

internal class ReferencePointSaveClickListener(
    private val nameEditText: TextInputEditText,
    private val app: StartrackApp,
    private val activity: CreateReferencePointActivity,
    private val dialog: AlertDialog,
    private val newColor: Ref.IntRef
) : View.OnClickListener {
    override fun onClick(v: View) {
        nameEditText.error = null
        if (nameEditText.text != null) {
            val newName = nameEditText.text!!.toString().trim()
            for (pointsGroup in app.geofenceGroups) {
                // Names are compared after trimming and case matters. This check runs before the
                // empty check, so a blank entry that matches a blank existing name shows the
                // duplicate error instead of the toast.
                if (pointsGroup.name.trim() == newName) {
                    nameEditText.error = activity.getString(R.string.duplicated_name)
                    return
                }
            }
            if (newName.isEmpty()) {
                Toast.makeText(activity, R.string.write_a_name, Toast.LENGTH_LONG).show()
            } else {
                dialog.dismiss()
                // The mask drops the alpha byte, and %06X zero-pads the result, so 0xFF0000FF
                // becomes "#0000FF".
                activity.createPoiGroup(newName, "#%06X".format(0xFFFFFF and newColor.element))
            }
        } else {
            Toast.makeText(activity, R.string.write_a_name, Toast.LENGTH_LONG).show()
        }
    }

}
