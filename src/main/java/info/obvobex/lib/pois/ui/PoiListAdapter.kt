/*
 * Feeds a RecyclerView with pick-list rows kept in two lists: allItems is the last data given, and
 * items is what is on screen after filtering and header insertion. setData and setDataWithFilter
 * replace allItems and filter narrows it. Each path ends in show, which diffs old and new rows and
 * dispatches only the changes. POI rows look up their group in poiGroups at bind time, so
 * replacing poiGroups rebinds every row.
 */
package info.obvobex.lib.pois.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.pois.R
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.utils.ImageUtils
import info.obvobex.locationrepository.PlainLocation

import java.util.Locale

/**
 * The rows of the POI pick list: the any-location row, a title, and POIs with their group. POI
 * rows can be filtered by name.
 */
class PoiListAdapter(private val context: Context) : RecyclerView.Adapter<PoiListAdapter.ItemViewHolder>() {

    interface PoiClickListener {
        fun onPoiClick(poi: Poi, poiGroup: PoiGroup?)
        fun onAnyPlaceClick(location: PlainLocation, address: String?)
    }

    /**
     * Null until set; taps before then do nothing.
     */
    private var clickListener: PoiClickListener? = null
    private var allItems: List<Item> = emptyList()
    private var items: List<Item> = emptyList()
    /**
     * Kept so setDataWithFilter can apply the last query to new data; setData clears it.
     */
    private var filterText: String? = null

    var poiGroups: List<PoiGroup> = emptyList()
        set(value) {
            field = value
            // A full rebind, because every POI row's group name and dot depend on this list while
            // the rows themselves stay the same.
            notifyDataSetChanged()
        }

    fun setItemClickListener(listener: PoiClickListener): PoiListAdapter {
        clickListener = listener
        // Returns the adapter so the call can be chained.
        return this
    }

    /**
     * Shows the list as it is.
     */
    fun setData(list: List<Item>) {
        allItems = list
        filterText = null
        // Headers are placed here, not by callers, so any HeaderItem in the input is dropped and
        // placed again.
        show(withHeader(list))
    }

    /**
     * Shows the list through the filter text last given.
     */
    fun setDataWithFilter(list: List<Item>) {
        allItems = list
        // Before any filter is set, filterText is null and the full list shows.
        filter(filterText)
    }

    /**
     * Keeps the POIs whose name contains the text (all for a blank one); the any-location row
     * stays.
     */
    fun filter(text: String?) {
        filterText = text
        // Both sides are lowercased with the default locale, so matching ignores case, e.g. "park"
        // matches "North Park".
        val query = text?.lowercase(Locale.getDefault())
        val list = if (query.isNullOrBlank()) allItems else allItems.filter {
            // Only POI rows are tested; the any-location row always passes.
            it !is PoiItem || it.poi.name.lowercase(Locale.getDefault()).contains(query)
        }
        show(withHeader(list))
    }

    /**
     * A title goes between the any-location row and the POIs.
     */
    private fun withHeader(list: List<Item>): List<Item> {
        // Anything that is neither an any-location row nor a header counts as a POI row, kept in
        // its order.
        val pois = list.filter { it !is AnyLocationItem && it !is HeaderItem }
        val anyLocation = list.filterIsInstance<AnyLocationItem>()
        // Any-location rows always come first. The title appears only when both parts exist, so a
        // filter that drops every POI leaves the any-location row without a title.
        return if (anyLocation.isNotEmpty() && pois.isNotEmpty()) anyLocation + HeaderItem + pois else anyLocation + pois
    }

    private fun show(newItems: List<Item>) {
        // The diff must be taken against the old rows before they are replaced; dispatching after
        // the swap lets the RecyclerView read the new list.
        val diff = DiffUtil.calculateDiff(ItemDiffCallback(items, newItems))
        items = newItems
        diff.dispatchUpdatesTo(this)
    }

    /**
     * The local group id is tried first, then the server id. A null id never matches, so a POI
     * with neither gets no group and the default dot color.
     */
    private fun groupOf(poi: Poi): PoiGroup? =
        poiGroups.firstOrNull { poi.localGroupId != null && it.localId == poi.localGroupId }
            ?: poiGroups.firstOrNull { poi.serverGroupId != null && it.serverId == poi.serverGroupId }

    /**
     * Two layouts only: the header, and one shared by the any-location and POI rows.
     */
    override fun getItemViewType(position: Int): Int = if (items[position] is HeaderItem) VIEW_HEADER else VIEW_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val layout = if (viewType == VIEW_HEADER) R.layout.poislib_poi_list_header else R.layout.poislib_poi_list_item
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Headers get no click listener, and since they have their own view type their holders
        // never serve clickable rows.
        when (val item = items[position]) {
            is HeaderItem -> holder.name.setText(R.string.poislib_nearby_places)
            is AnyLocationItem -> {
                holder.name.setText(R.string.poislib_any_location)
                holder.detail?.text = item.address ?: ""
                holder.icon?.setImageResource(R.drawable.poislib_ic_any_location)
                holder.itemView.setOnClickListener { clickListener?.onAnyPlaceClick(item.location, item.address) }
            }
            is PoiItem -> {
                val group = groupOf(item.poi)
                holder.name.text = item.poi.name
                holder.detail?.text = group?.name ?: ""
                // The dot size in pixels comes from a dimension resource and is used for both
                // width and height; the color falls back to poi_without_group when there is no
                // group or its color can't be read.
                val size = context.resources.getDimensionPixelSize(R.dimen.poislib_group_dot)
                holder.icon?.setImageDrawable(ImageUtils.drawCircle(size, size,
                    parseColor(group?.color, context, R.color.poi_without_group)))
                // The group found at bind time is passed along, so the listener gets the group the
                // row shows.
                holder.itemView.setOnClickListener { clickListener?.onPoiClick(item.poi, group) }
            }
        }
    }

    override fun getItemCount(): Int = items.size

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.poiItemName)
        /**
         * Nullable, so a layout without these views still binds; name must exist in both layouts.
         */
        val detail: TextView? = view.findViewById(R.id.poiItemDetail)
        val icon: ImageView? = view.findViewById(R.id.poiItemIcon)
    }

    private companion object {
        /**
         * View type ids returned by getItemViewType and checked in onCreateViewHolder.
         */
        const val VIEW_ROW = 0
        const val VIEW_HEADER = 1
    }
}
