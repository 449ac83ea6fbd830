/*
 * Feeds a list view of vehicle cards and narrows it by a typed search. setData stores the full
 * list and the fleet map, copies it into filteredData and, if a search was active, runs the filter
 * again. getCount, getItem, getItemId and getView all read filteredData, so rows show the latest
 * published filter result. ModelFilter matches the query against description, place name and fleet
 * name, records it in lastFilteredText, and returns its result through publishResults, which swaps
 * filteredData and refreshes the list.
 */
package info.obvobex.startrackwebservices.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.Fleet
import info.obvobex.startrackwebservices.models.TripPoint
import info.obvobex.startrackwebservices.util.DateTool

import java.util.Locale

/**
 * Implements Filterable so a search field can call getFilter().filter(text) and have the list
 * narrowed without rebuilding the adapter.
 */
class AssetsListAdapter(val context: Context) : BaseAdapter(), Filterable {

    /**
     * Lower-cased query from the last performFiltering run, written on the filter's worker thread;
     * setData reads it to reapply the search to new data, and null or empty means no search.
     */
    var lastFilteredText: String? = null

    /**
     * All vehicles set on this adapter, before filtering
     */
    private var data: List<AssetModel> = emptyList()

    /**
     * Rows currently shown; it equals data until a filter publishes a narrower list, and only the
     * adapter can assign it.
     */
    var filteredData: List<AssetModel> = emptyList()
        private set

    private var addressListener: OnAddressButtonClickListener? = null

    // vehicle group id -> vehicle group
    private var fleetById: Map<Int, Fleet> = emptyMap()

    /**
     * Both lists are built with toList, so later changes to the caller's list don't shift rows
     * under the adapter; it returns this so calls can be chained.
     */
    fun setData(newData: List<AssetModel>, fleetById: Map<Int, Fleet>): AssetsListAdapter {
        // check throws IllegalStateException off the main thread, because notifyDataSetChanged
        // must reach the list on the UI thread.
        check(Thread.currentThread() == Looper.getMainLooper().thread) { "setData has to be called of UI thread" }

        Log.v("AssetsListAdapter", "Setting data: " + newData.size)
        this.fleetById = fleetById
        this.data = newData.toList()
        this.filteredData = newData.toList()

        // Filtering is asynchronous, so the unfiltered list is shown first and is replaced when
        // publishResults delivers the matches.
        if (!lastFilteredText.isNullOrEmpty())
            getFilter().filter(lastFilteredText)

        notifyDataSetChanged()

        return this
    }

    fun setOnAddressButtonClickListener(listener: OnAddressButtonClickListener) {
        this.addressListener = listener
    }

    override fun getCount(): Int {
        return filteredData.size
    }

    override fun getItem(index: Int): AssetModel {
        return filteredData[index]
    }

    /**
     * Uses the vehicle id rather than the position, so a row keeps its id when filtering moves it.
     */
    override fun getItemId(position: Int): Long {
        return filteredData[position].id.toLong()
    }

    /**
     * Every view is set in both branches of each condition, because a recycled convertView may
     * still hold another vehicle's values.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get the data item for this position
        val vehicle = filteredData[position]
        // Check if an existing view is being reused, otherwise inflate the view
        var view: View? = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                R.layout.asset_list_item_cardlayout,
                parent,
                false
            )
        }

        view!!.findViewById<TextView>(R.id.assetName).text = vehicle.description
        view.findViewById<TextView>(R.id.assetDate).text =
                DateTool.prettyDateTime(vehicle.date, context)
        val reason = TripPoint.getReasonLabel(vehicle)
        // Blank labels and labels with unknown characters are hidden
        if (reason.trim { it <= ' ' } == "" || reason.contains("?"))
            view.findViewById<TextView>(R.id.assetState).visibility = View.GONE
        else {
            view.findViewById<TextView>(R.id.assetState).text = reason
            view.findViewById<TextView>(R.id.assetState).visibility = View.VISIBLE
        }

        view.findViewById<ImageView>(R.id.assetImage).setImageResource(
                AssetModel.getDrawableFromVehicleType(vehicle.type, AssetModel.getFilter(vehicle))
        )
        // Non-horizontal icons are rotated -90 degrees and mirrored vertically; the horizontal
        // branch resets both values so a recycled view doesn't keep them.
        if (vehicle.isHorizontal) {
            view.findViewById<ImageView>(R.id.assetImage).rotation = 0F
            view.findViewById<ImageView>(R.id.assetImage).scaleY  = 1F
        } else {
            view.findViewById<ImageView>(R.id.assetImage).rotation = -90F
            view.findViewById<ImageView>(R.id.assetImage).scaleY  = -1F
        }

        // Rows of type 14 put the battery level in the speed slot, so a batteryPercentage of 57
        // shows "57%".
        if (vehicle.type == 14) {
            view.findViewById<TextView>(R.id.assetSpeed).text =
                    context.getString(R.string.battery)
            view.findViewById<TextView>(R.id.assetSpeedValue).text =
                    String.format(Locale.getDefault(), "%d%%", vehicle.batteryPercentage)
        } else {
            view.findViewById<TextView>(R.id.assetSpeed).text =
                    context.getString(R.string.speed)

            // A speed of 0 shows "--"; otherwise a speed of 45 shows "45 KM/H".
            if (vehicle.speed == 0)
                view.findViewById<TextView>(R.id.assetSpeedValue).text =
                        "--"
            else
                view.findViewById<TextView>(R.id.assetSpeedValue).text =
                        vehicle.speed.toString() + " KM/H"
        }

        view.findViewById<TextView>(R.id.assetPoi).apply {
            // Both coordinates at exactly 0.0 count as no position; INVISIBLE keeps the row's
            // spacing, unlike GONE.
            if (vehicle.latitude == 0.0 && vehicle.longitude == 0.0)
                visibility = View.INVISIBLE
            else {
                visibility = View.VISIBLE

                var placeName = vehicle.placeName
                // Turns escaped quotes into plain ones, so Main \"Depot\" becomes Main "Depot".
                placeName = placeName.replace("\\\"", "\"")
                text = placeName

                // The listener is read at click time, so one set after the row was bound still
                // receives the click.
                setOnClickListener {
                    addressListener?.onAddressClick(vehicle)
                }
            }
        }

        // A vehicle whose fleetId has no entry in fleetById gets its group label hidden.
        val group: Fleet? = fleetById[vehicle.fleetId]

        if (group != null) {
            Log.d("FLEET_COLOR", group.toString())
            // The fleet's colour string tints the tag icon drawn left of the group name.
            val color = Color.parseColor(group.getColor())
            val icon = ContextCompat.getDrawable(context, R.drawable.ic_local_offer_black_12dp)!!
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)

            view.findViewById<TextView>(R.id.assetGroup)
                .setCompoundDrawablesWithIntrinsicBounds(
                    icon,
                    null,
                    null,
                    null
                )

            view.findViewById<TextView>(R.id.assetGroup).text =  group.name
            view.findViewById<TextView>(R.id.assetGroup).visibility =
                View.VISIBLE
        } else {
            view.findViewById<TextView>(R.id.assetGroup).visibility =
                    View.GONE
        }

        val sensorLayout = view.findViewById<LinearLayout>(R.id.assetSensors)
        // Clears sensor rows left by a recycled view before adding this vehicle's.
        sensorLayout.removeAllViews()

        // Add sensors
        val sensorValues = vehicle.sensorsString

        if (sensorValues.isNullOrEmpty()) {
            sensorLayout.visibility = View.GONE
        } else {
            // A string such as "temp=21,door=open" gives two rows; an entry without "=" is
            // skipped, and "a=1=2" shows only "a" and "1".
            val sensors = sensorValues.split(",").toTypedArray()

            for (sense in sensors) {
                val sensorItemDetail = sense.split("=").toTypedArray()
                if (sensorItemDetail.size >= 2) {
                    val sensorView = View.inflate(
                        context,
                        R.layout.asset_list_sensor_item_layout,
                        null
                    )
                    sensorView.findViewById<TextView>(R.id.txtSensorName)
                        .text = sensorItemDetail[0]
                    sensorView.findViewById<TextView>(R.id.txtSensorValue)
                        .text = sensorItemDetail[1]
                    sensorLayout.addView(sensorView)
                }
            }
            sensorLayout.visibility = View.VISIBLE
        }

        return view
    }

    /**
     * Creates one ModelFilter on first use and reuses it for every later query.
     */
    override fun getFilter(): Filter {
        if (filter == null) {
            filter = ModelFilter()
        }
        return filter!!
    }

    interface OnAddressButtonClickListener {
        fun onAddressClick(vehicle: AssetModel)
    }

    private var filter: ModelFilter? = null

    private inner class ModelFilter : Filter() {

        /**
         * Android runs this on a worker thread; the query is lower-cased once, so "Truck" is
         * matched as "truck".
         */
        override fun performFiltering(c: CharSequence): Filter.FilterResults {
            val query = c.toString().toLowerCase()

            Log.v("ModelFilter", "Filtering data with query: " + query)

            val results = Filter.FilterResults()

            lastFilteredText = query
            // An empty query publishes the whole data list.
            if (query.isNotEmpty()) {
                val filterList = data.filter {
                    it.matches(query)
                }
                results.values = filterList
                results.count = filterList.size
            } else {
                results.values = data
                results.count = data.size
            }

            return results
        }

        /**
         * Case-insensitive substring test; the first field that contains the query returns true,
         * and null fields are skipped.
         */
        private fun AssetModel.matches(query: String): Boolean {

            description?.toLowerCase()?.let {
                if (it.contains(query))
                    return true
            }

            placeName?.toLowerCase()?.let {
                if (it.contains(query))
                    return true
            }

            fleetById[fleetId]?.name?.toLowerCase()?.let {
                if (it.contains(query))
                    return true
            }

            return false
        }

        /**
         * Runs on the main thread and replaces filteredData with the list built in
         * performFiltering.
         */
        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {

            Log.v(
                "ModelFilter", "Filtered data with query: " + constraint
                    + " result count: " + results.count + " results:" + results.values
            )

            filteredData = results.values as List<AssetModel>

            notifyDataSetChanged()
        }

    }

    companion object {

        /**
         * Equals 86,400,000, the number of milliseconds in a day.
         */
        const val ONE_DAY = (1000 * 3600 * 24).toLong()
    }
}
