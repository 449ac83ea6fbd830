/*
 * Opens the driver actions popup menu, anchored to the clicked view, and passes the chosen item to
 * the fragment's menu item handler.
 */
package info.obvobex.startrackwebservices.fragments

import android.view.View
import android.widget.PopupMenu
import info.obvobex.startrackwebservices.R

internal class AssetInfoFragmentDriverMenuClick(private val fragment: AssetInfoFragment) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        PopupMenu(fragment.requireContext(), v).also { pop ->
            pop.menuInflater.inflate(R.menu.driver_popup_menu, pop.menu)
            pop.setOnMenuItemClickListener(AssetInfoFragmentDriverMenuItemClick(fragment))
            // The menu is inflated and the listener attached before show().
            pop.show()
        }
    }
}
