/*
 * Turns a driver popup menu choice into a fragment call: change opens the drivers dialog, and
 * remove starts driver removal.
 */
package info.obvobex.startrackwebservices.fragments

import android.view.MenuItem
import android.widget.PopupMenu
import info.obvobex.startrackwebservices.R

internal class AssetInfoFragmentDriverMenuItemClick(private val fragment: AssetInfoFragment) :
    PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_change_driver -> fragment.showDriversDialog()
            R.id.action_remove_driver -> fragment.removeDriver()
        }
        // Returns true for every item, including unknown or null ones.
        return true
    }
}
