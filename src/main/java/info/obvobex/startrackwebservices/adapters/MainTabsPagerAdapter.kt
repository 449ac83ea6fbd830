/*
 * Decides which tabs the main pager shows and builds their fragments. evaluateTabs rebuilds the
 * ordered list of tab kinds and calls notifyDataSetChanged, and every position-based method reads
 * that list. Item ids and getItemPosition key fragments by kind rather than by position, so a
 * rebuild reuses existing tabs.
 */
package info.obvobex.startrackwebservices.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.assetslist.AssetsFragment
import info.obvobex.startrackwebservices.fragments.AlertsFragment
import info.obvobex.startrackwebservices.fragments.DriversFragment
import info.obvobex.startrackwebservices.fragments.PlacesFragment
import info.obvobex.startrackwebservices.settings.SettingsFragment

/**
 * A null fm throws NullPointerException at the !!.
 */
class MainTabsPagerAdapter(private val mContext: Context, fm: FragmentManager?) :
    FragmentPagerAdapter(fm!!) {

    enum class TabKind {
        CELLPHONES, ASSETS, PLACES, DRIVERS, ALERTS, SETTINGS, JOBS
    }

    /**
     * CELLPHONES has an icon but no title and is never added as a tab. getIconRes uses its icon in
     * place of the car icon.
     */
    private val iconsMap = mapOf(
        TabKind.CELLPHONES to R.drawable.ic_tab_cellphones,
        TabKind.ASSETS to R.drawable.ic_tab_car,
        TabKind.PLACES to R.drawable.ic_tab_tack,
        TabKind.DRIVERS to R.drawable.ic_tab_driver,
        TabKind.ALERTS to R.drawable.ic_tab_bell,
        TabKind.SETTINGS to R.drawable.ic_tab_gear,
        TabKind.JOBS to R.drawable.baseline_job_24
    )
    private val titleMap = mapOf(
        TabKind.ASSETS to R.string.assets,
        TabKind.PLACES to R.string.places,
        TabKind.DRIVERS to R.string.drivers,
        TabKind.ALERTS to R.string.alerts,
        TabKind.SETTINGS to R.string.settings,
        TabKind.JOBS to R.string.jobs
    )

    private val fragmentIndex = mutableListOf<TabKind>()

    init {
        evaluateTabs()
    }

    /**
     * Call this again when fsUpdateList changes so the drivers tab can appear or go away. The
     * order is always assets, places, drivers when present, alerts, settings.
     */
    fun evaluateTabs() {
        fragmentIndex.clear()
        fragmentIndex.add(TabKind.ASSETS)
        fragmentIndex.add(TabKind.PLACES)
        if("startrack" != "tigo" && hasVehicles()) {
            fragmentIndex.add(TabKind.DRIVERS)
        }
        fragmentIndex.add(TabKind.ALERTS)
        fragmentIndex.add(TabKind.SETTINGS)
        notifyDataSetChanged()
    }

    private fun hasVehicles(): Boolean {
        val app = mContext.applicationContext as StartrackApp
        // This is true when at least one entry has a type other than 14. An empty list gives
        // false.
        return app.fsUpdateList.any { it.type != 14 }
    }

    override fun getItem(position: Int): Fragment {
        return when(fragmentIndex[position]) {
            TabKind.ASSETS -> AssetsFragment()
            TabKind.PLACES -> PlacesFragment()
            TabKind.DRIVERS -> DriversFragment()
            TabKind.ALERTS -> AlertsFragment()
            TabKind.SETTINGS -> SettingsFragment()
            else -> SettingsFragment()
        }
    }

    override fun getCount(): Int {
        return fragmentIndex.size
    }

    /**
     * The kind's ordinal keeps each kept fragment tied to its kind when positions shift. For
     * example, alerts moves from 3 to 2 when the drivers tab is removed.
     */
    override fun getItemId(position: Int): Long {
        return fragmentIndex[position].ordinal.toLong()
    }

    override fun getItemPosition(`object`: Any): Int {
        // A kept tab stays where its kind now stands, so only moved or removed tabs are rebuilt.
        val kind = when (`object`) {
            is AssetsFragment -> TabKind.ASSETS
            is PlacesFragment -> TabKind.PLACES
            is DriversFragment -> TabKind.DRIVERS
            is AlertsFragment -> TabKind.ALERTS
            else -> TabKind.SETTINGS
        }
        val position = fragmentIndex.indexOf(kind)
        return if (position >= 0) position else PagerAdapter.POSITION_NONE
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // A kind with no title entry falls back to the settings label.
        return mContext.getString(titleMap[fragmentIndex[position]] ?: R.string.settings)
    }

    fun getIconRes(position: Int): Int {
        // The assets tab shows the cellphone icon when hasVehicles is false, and every other case
        // uses the kind's own icon. The gear is the last fallback.
        val icon = if(fragmentIndex[position] == TabKind.ASSETS && !hasVehicles()) {
            iconsMap[TabKind.CELLPHONES]
        } else iconsMap[fragmentIndex[position]]

        return icon ?: R.drawable.ic_tab_gear
    }
}
