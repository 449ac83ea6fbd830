/*
 * Shows a bottom sheet that lists the app's vehicle assets and passes the chosen one to a
 * callback. The list comes from the application object's shared fsUpdateList, filtered to
 * vehicles. Tapping a row whose driverID is not -1 first opens a confirmation alert. Any other tap
 * closes the sheet and runs the callback at once. The callback runs only after the sheet is
 * dismissed.
 */
package info.obvobex.startrackwebservices.ui

import android.content.Context
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.adapters.AssetChoiceAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetModel
import java.util.Locale

object SelectAssetForDriverDialogHelper {
    fun showAssignVehicleToDriverDialog(
        context: Context,
        onVehicleSelected: (vehicle: AssetModel) -> Unit)
    {
        val view = View.inflate(context, R.layout.assets_dialog_layout, null)
        val dialog = BottomSheetDialog(context,R.style.StsaBottomSheetDialogTheme)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(true)
        // The cast requires the application class to be StartrackApp. toTypedArray takes a
        // snapshot, so the adapter and the click handler index the same items even if the shared
        // list changes later.
        val updateList = (context.applicationContext as StartrackApp).fsUpdateList.filter { it.isVehicle }.toTypedArray()

        view.findViewById<ListView>(R.id.lstSelectAsset).adapter = AssetChoiceAdapter(context, updateList)
        view.findViewById<ListView>(R.id.lstSelectAsset).setOnItemClickListener { _, _, i, _ ->
            if (updateList[i].driverID != -1L) {
                AlertDialog.Builder(context)
                    .setMessage(
                        String.format(
                            Locale.getDefault(),
                            context.getString(R.string.sure_to_change_driver),
                            updateList[i].description
                        )
                    )
                    .setPositiveButton(R.string.ok) { di, _ ->
                        di.dismiss()
                        // Confirming closes both the alert and the sheet before the callback runs.
                        // Cancel closes only the alert and leaves the sheet open for another
                        // choice.
                        dialog.dismiss()
                        onVehicleSelected.invoke(updateList[i])
                    }.setNeutralButton(R.string.cancel) { di, _ ->
                        di.dismiss()
                    }.show()
            } else {
                dialog.dismiss()
                onVehicleSelected.invoke(updateList[i])
            }
        }
        dialog.setContentView(view)
        dialog.show()
    }
}
