/*
 * Validates a new group name before creation: it rejects a name that matches an existing group,
 * ignoring case, and then an empty one, leaving the dialog open in both cases. A valid name closes
 * the dialog and starts creation with the chosen color as hex.
 */
package info.obvobex.lib.pois.ui

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast

import info.obvobex.lib.pois.R

import kotlin.jvm.internal.Ref

@Suppress("LABEL_NAME_CLASH")
internal suspend fun submitNewGroup(activity: SearchPoiGroupActivity, name: String, dialog: DialogInterface, newColor: Ref.IntRef, edtName: EditText) {
    val groupsList = activity.poisModule.poiGroupRepository.getPoiGroups()
    run cond@{
        groupsList.forEach {
            // The return leaves submitNewGroup itself, so the error shows on the field and nothing
            // is created.
            if (it.name.trim().toString().equals(name, true)) {
                edtName.error = activity.getString(R.string.duplicated_name)
                return
            }
        }
    }
    if (name.isEmpty()) {
        Toast.makeText(activity, R.string.write_a_name, Toast.LENGTH_LONG).show()
        return
    }
    // The dialog closes only after both checks pass; the color uses the same alpha-stripped hex
    // form as the picker.
    dialog.dismiss()
    activity.createPoiGroup(name, String.format("#%06X", 0xFFFFFF and newColor.element))
}
