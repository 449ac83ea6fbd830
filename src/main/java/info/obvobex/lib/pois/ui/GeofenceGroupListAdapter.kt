/*
 * Shows POI groups in a RecyclerView that can be narrowed by a text query, marking the group whose
 * localId matches selectedGroup with a check icon and a gray background. setPoiGroups replaces
 * both the full and the shown list, and filter rebuilds the shown list from the full one. Item
 * count, binding and clicks all index the shown list, so a row position always refers to what is
 * on screen. A tap on a row passes that row's group to mClickListener.
 */
package info.obvobex.lib.pois.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.pois.R
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.utils.ImageUtils

import java.util.Locale

import org.jetbrains.anko.dip
import org.jetbrains.anko.setBackgroundColorResource

class GeofenceGroupListAdapter(val mClickListener: PoiGroupAdapterOnClickListener, private val selectedGroup: PoiGroup?) : RecyclerView.Adapter<GeofenceGroupListAdapter.PoiGroupViewHolder>() {
    /**
     * Full set of groups; filter always starts from this list, never from an earlier filtered
     * result.
     */
    private var poiGroups = listOf<PoiGroup>()
    /**
     * Groups currently shown; row positions index into this list.
     */
    private var filteredPoiGroups = listOf<PoiGroup>()

    fun setPoiGroups(groups: List<PoiGroup>) {
        this.poiGroups = groups
        // Any active query is dropped here, so new data is shown unfiltered until filter is called
        // again.
        this.filteredPoiGroups = groups

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoiGroupViewHolder {
        val layoutIdForListItem = R.layout.geofence_group_item
        return PoiGroupViewHolder(LayoutInflater.from(parent.context).inflate(layoutIdForListItem, parent, false))
    }

    override fun getItemCount() = filteredPoiGroups.size

    override fun onBindViewHolder(holder: PoiGroupViewHolder, position: Int) {
        val poiGroup = filteredPoiGroups[position]
        holder.mGeofenceGroupName.text = poiGroup.name

        // Draws a 30dp by 30dp circle whose colour comes from parseColor, given the group's color,
        // the context and R.color.poi_without_group.
        holder.mIcon.setImageDrawable(
            ImageUtils.drawCircle(
                holder.itemView.context.dip(30),
                holder.itemView.context.dip(30), parseColor(poiGroup.color, holder.itemView.context, R.color.poi_without_group)))

        // Hidden first because holders are reused; a recycled row showing the check would
        // otherwise keep it.
        holder.mCheck.visibility = View.GONE

        if (selectedGroup != null) {
            if (poiGroup.localId == selectedGroup.localId) {
                holder.mCheck.visibility = View.VISIBLE
                holder.mView.setBackgroundColorResource(R.color.gray_1)
            }
        }
    }
    
    /**
     * A null or blank query restores the full list. Otherwise the match is a case-insensitive
     * substring, e.g. "HO" becomes "ho" and matches "Home" and "Shop" but not "Work".
     */
    fun filter(query: String?) {
        val queryLowerCase = query?.toLowerCase(Locale.getDefault())

        // This local value shadows the field, so the filter reads the full list.
        val poiGroups =
                if (queryLowerCase.isNullOrBlank()) {
                    poiGroups
                }
                else {
                    poiGroups.filter { it.name.toLowerCase(Locale.getDefault()).contains(queryLowerCase) }
                }

        filteredPoiGroups = poiGroups
        notifyDataSetChanged()
    }

    inner class PoiGroupViewHolder(val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {
        val mGeofenceGroupName = mView.findViewById<TextView>(R.id.geofenceGroupName)
        val mIcon = mView.findViewById<ImageView>(R.id.imgStatus)
        val mCheck = mView.findViewById<ImageView>(R.id.imgRemove)

        init {
            mView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // adapterPosition is taken at click time, so it indexes the filtered list as it is
            // now.
            val poiGroup = filteredPoiGroups[adapterPosition]

            mClickListener.onPoiGroupClicked(poiGroup)
        }
    }

    interface PoiGroupAdapterOnClickListener {
        fun onPoiGroupClicked(poiGroup: PoiGroup)
    }
}
