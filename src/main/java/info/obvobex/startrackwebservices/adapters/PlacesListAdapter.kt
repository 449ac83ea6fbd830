/*
 * Shows a list of places in one of two modes: places derived from assets, with a vehicle count per
 * place, or named reference points without counts. Three lists hold the data: placeList is built
 * from assets, searchPlaceList is built from reference points, and filteredPlaceList is the only
 * list the RecyclerView reads. setArray refreshes placeList. setReferencePointArray switches
 * modes. filter narrows only searchPlaceList, so it shows nothing until reference points have been
 * set.
 */
package info.obvobex.startrackwebservices.adapters

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.models.ReferencePoint

import java.util.Locale

class PlacesListAdapter(private var showVehiclesInPlace : Boolean,
                        private val placeClickListener : PlaceClickListener? = null) : RecyclerView.Adapter<PlacesListAdapter.PlaceViewHolder>()
{
    /**
     * Places derived from assets. setReferencePointArray(null) copies this list back into view.
     */
    private val placeList = ArrayList<PlaceModel>()
    /**
     * The rows currently displayed. getItemCount and onBindViewHolder read only this list.
     */
    private val filteredPlaceList = ArrayList<PlaceModel>()
    /**
     * Source list for filter, filled only by a non-null setReferencePointArray.
     */
    private val searchPlaceList = ArrayList<PlaceModel>()

    fun filter(filter: String?)
    {
        // Matching ignores case and can hit anywhere in the name, so "gate" matches "North Gate".
        // A null or blank filter restores the whole search list.
        val list = if (filter.isNullOrBlank()) searchPlaceList else searchPlaceList.filter { placeModel ->
            placeModel.name.contains(filter, true)
        }

        filteredPlaceList.clear()
        filteredPlaceList.addAll(list)
        notifyDataSetChanged()
    }

    @Synchronized
    fun setArray(array : ArrayList<AssetModel>)
    {
        // Assets with refPointId 0 or below belong to no place and are dropped. For example, three
        // assets with id 7 and one with id 9 give place 7 (count 3) and then place 9 (count 1).
        val list = array.filter { s -> s.refPointId > 0 }.groupBy { s ->
            s.refPointId
        }.map {
            // The first asset in each group supplies the place's name, type and group.
            var z = it.value.first()
            return@map PlaceModel(it.key, z.placeName).apply {
                type = z.refPointType
                groupID = z.refPointGroup
                vehiclesInPlace = it.value.size
            }
        }.sortedByDescending { it.vehiclesInPlace }

        this.placeList.clear()
        this.placeList.addAll(list)

        // In reference-point mode the visible list is left alone, but placeList still refreshes
        // for a later switch back.
        if (this.showVehiclesInPlace) {
            this.filteredPlaceList.clear()
            this.filteredPlaceList.addAll(list)
        }

        notifyDataSetChanged()
    }

    @Synchronized
    fun setReferencePointArray(array : ArrayList<ReferencePoint>?) {
        showVehiclesInPlace = false

        this.filteredPlaceList.clear()

        if (array != null) {
            // Reference points with a null or empty name are skipped. Sorting uses the lowercased
            // name so the order ignores case.
            val list = array.filter { s -> !s.name.isNullOrEmpty() }.map {
                return@map PlaceModel(it)
            }.sortedBy { it.name.lowercase(Locale.getDefault()) }

            this.searchPlaceList.clear()
            this.searchPlaceList.addAll(list)
            this.filteredPlaceList.addAll(list)
        } else {
            // Null means go back to asset places with counts; searchPlaceList keeps its previous
            // contents.
            this.filteredPlaceList.addAll(this.placeList)
            showVehiclesInPlace = true
        }

        notifyDataSetChanged()
    }

    fun remove(place : PlaceModel)
    {
        // The place is removed from all three lists, so a later filter or mode switch cannot bring
        // it back.
        placeList.remove(place)
        filteredPlaceList.remove(place)
        searchPlaceList.remove(place)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = filteredPlaceList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceViewHolder {
        return PlaceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.place_on_list_layout, parent, false))
    }

    override fun onBindViewHolder(holder: PlaceViewHolder, position: Int) {
        val place = filteredPlaceList[position]
        val s = "${place.vehiclesInPlace} ${holder.itemView.context.getString(R.string.assets)}"

        holder.placeName.text = place.name
        holder.vehiclesCount.text = s
        // Counts are hidden in reference-point mode, although the text is still set.
        holder.vehiclesCount.visibility = if(showVehiclesInPlace) View.VISIBLE else View.GONE

        val app = holder.itemView.context.applicationContext as StartrackApp

        // A missing group or an unparsable color makes parseColor throw; the catch keeps dark gray
        // as the fallback.
        var color = Color.DKGRAY

        try {
            val placeGroup = app.geofenceGroups.find{it.id == place.groupID}
            color = Color.parseColor(placeGroup?.color)
        } catch (_: Exception) {

        }

        holder.placeImage.setImageResource(R.drawable.ic_poi_tack)
        // MULTIPLY tints the tack icon with the group color.
        holder.placeImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY)

        // Listeners are reassigned on every bind because holders are recycled across positions.
        holder.itemView.setOnClickListener {
            placeClickListener?.onPlaceClicked(place)
        }

        holder.itemView.setOnLongClickListener {
            placeClickListener?.onPlaceLongClicked(place)
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
    }

    class PlaceViewHolder(v : View) : RecyclerView.ViewHolder(v) {
        val placeImage = v.findViewById<ImageView>(R.id.placeImage)
        val placeName = v.findViewById<TextView>(R.id.lblPlaceName)
        val vehiclesCount = v.findViewById<TextView>(R.id.lblVehiclesInPlace)
    }

    interface PlaceClickListener {
        fun onPlaceClicked(place : PlaceModel)
        fun onPlaceLongClicked(place: PlaceModel)
    }
}
