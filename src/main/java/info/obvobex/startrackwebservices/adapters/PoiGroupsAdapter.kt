/*
 * Lists geofence groups, each with a name, a place count and an icon tinted with the group's
 * color. setData replaces the whole list. Clicks on a row or its more-menu reach the listeners
 * only while the permission flag set through setGroupsPermission is true.
 */
package info.obvobex.startrackwebservices.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.GeofenceGroup

class PoiGroupsAdapter(private val showMoreMenu : Boolean = true,
                       private val poiGroupClickedListener : PoiGroupClickedListener? = null,
                       private val poiGroupMoreListener : PoiGroupMoreListener? = null) : RecyclerView.Adapter<PoiGroupsAdapter.PoiGroupViewHolder>()
{
    private val groupsList : ArrayList<GeofenceGroup> = ArrayList()
    /**
     * Starts false, so clicks do nothing until permission is granted. The flag is read at click
     * time, so changing it needs no rebind.
     */
    private var geofenceGroupsPermission = false

    fun setData(list : List<GeofenceGroup>) {
        groupsList.clear()
        groupsList.addAll(list)
        notifyDataSetChanged()
    }

    fun setGroupsPermission(geofenceGroupsPermission: Boolean) {
        this.geofenceGroupsPermission = geofenceGroupsPermission
    }

    override fun getItemCount(): Int = groupsList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoiGroupViewHolder
            = PoiGroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.geofence_group_item, parent, false))

    override fun onBindViewHolder(holder: PoiGroupViewHolder, position: Int) {
        val ctx = holder.itemView.context
        val currentPoiGroup = groupsList[position]
        val s = "${currentPoiGroup.place_cnt} ${holder.itemView.context.getString(R.string.in_this_group)}"

        holder.mGeofenceGroupName.text = currentPoiGroup.name
        holder.mGeofenceCount.text = s

        // A color string that Color.parseColor rejects falls back to the light gray resource.
        val color = try {
            Color.parseColor(currentPoiGroup.color)
        } catch (ex: IllegalArgumentException) {
            ContextCompat.getColor(ctx, R.color.stsa_lightgray_darker)
        }

        holder.mIcon.setColorFilter(color)
        // Hiding the icon goes with skipping its listener below.
        holder.moreIcon.visibility = if(showMoreMenu) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
            // Without permission a click is silently ignored.
            if(geofenceGroupsPermission) {
                poiGroupClickedListener?.onGroupClicked(currentPoiGroup)
            }
        }

        if(showMoreMenu) {
            holder.moreIcon.setOnClickListener {
                if(geofenceGroupsPermission) {
                    poiGroupMoreListener?.onMoreClicked(currentPoiGroup)
                }
            }
        }
    }

    class PoiGroupViewHolder(v : View) : RecyclerView.ViewHolder(v) {
        internal val mGeofenceGroupName = v.findViewById<TextView>(R.id.geofenceGroupName)
        internal val mGeofenceCount = v.findViewById<TextView>(R.id.geofenceCount)
        internal val mIcon = v.findViewById<ImageView>(R.id.icon)
        internal val moreIcon = v.findViewById<ImageView>(R.id.moreMenu)
    }

    /**
     * Receives a tap on a whole row.
     */
    public interface PoiGroupClickedListener {
        fun onGroupClicked(poiGroup : GeofenceGroup)
    }

    /**
     * Receives a tap on a row's more-menu icon.
     */
    public interface PoiGroupMoreListener {
        fun onMoreClicked(poiGroup : GeofenceGroup)
    }
}
