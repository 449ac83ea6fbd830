/*
 * Shows geofence groups as rows with a name, a place count and a coloured circle. The constructor
 * copies the given list once, so later changes to it are not seen. getView binds each row and
 * falls back to a grey circle when a group's colour can't be parsed.
 */
package info.obvobex.startrackwebservices.adapters

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.GeofenceGroup
import info.obvobex.startrackwebservices.util.images.ImageHelper

import org.jetbrains.anko.dip

/**
 * A null list leaves the adapter empty.
 */
class GeofenceGroupListAdapter(private val context: Context, list: List<GeofenceGroup>?) : BaseAdapter() {

    private val groupsList = ArrayList<GeofenceGroup>()

    init {
        list?.apply { groupsList.addAll(this) }
    }

    override fun getCount(): Int {
        return groupsList.size
    }

    /**
     * Returns null for positions outside the list instead of throwing.
     */
    override fun getItem(position: Int): Any? {
        return if (position >= 0 && position < groupsList.size) {
            groupsList[position]
        } else {
            null
        }
    }

    /**
     * The position doubles as the id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val groupItem = convertView
                ?: LayoutInflater.from(parent.context).inflate(R.layout.geofence_group_item, parent, false)

        // The holder is built fresh on each call and is not attached to the view.
        val holder = ViewHolder(groupItem)
        holder.mItem = groupsList[position]
        holder.mGeofenceGroupName.text = groupsList[position].name
        // A place_cnt of 3 shows "3 " followed by the localized in_this_group text.
        holder.mGeofenceCount.text = "${groupsList[position].place_cnt} " + context.getString(R.string.in_this_group)

        val group = groupsList[position]
        Log.d("GROUP_COLOR", group.toString())

        // The grey stays in place when parseColor throws for a missing or malformed colour.
        var colorInt = ContextCompat.getColor(parent.context, R.color.stsa_lightgray_darker)

        try {
            colorInt = Color.parseColor(group.color)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        // Converts 24 dp to pixels for the circle's size.
        val width = parent.context.dip(24)

        holder.mIcon.setImageDrawable(ImageHelper.drawCircle(width, colorInt))

        return groupItem
    }

    inner class ViewHolder(mView: View) {
        internal val mGeofenceGroupName: TextView = mView.findViewById(R.id.geofenceGroupName)
        internal val mGeofenceCount: TextView = mView.findViewById(R.id.geofenceCount)
        internal val mIcon: ImageView = mView.findViewById(R.id.icon)
        internal var mItem: GeofenceGroup? = null

        override fun toString(): String {
            return super.toString() + " '" + mGeofenceGroupName.text + "'"
        }
    }
}
