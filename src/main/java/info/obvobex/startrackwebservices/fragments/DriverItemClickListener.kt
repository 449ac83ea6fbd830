/*
 * Closes the driver-picking dialog when a row is tapped and hands the chosen driver to the
 * fragment.
 */
package info.obvobex.startrackwebservices.fragments

import android.view.View
import android.widget.AdapterView
import androidx.appcompat.app.AlertDialog
import info.obvobex.startrackwebservices.models.AssetDriver
import java.util.LinkedList

internal class DriverItemClickListener(private val dialog: AlertDialog, private val fragment: AssetInfoFragment, val list: LinkedList<*>) : AdapterView.OnItemClickListener {
    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        dialog.dismiss()
        // pos indexes the list directly, so the list must hold AssetDriver items in the adapter's
        // order.
        fragment.changeDriver(list[pos] as AssetDriver)
    }
}
