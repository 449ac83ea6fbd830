/*
 * Shows drivers in a list. setItems keeps a sorted master copy, DriversFilter narrows it by search
 * text into the shown list, and getView draws each shown driver with a status line, an assign
 * button or an arrow, and a photo or an initials badge. The vehicle methods change a driver in
 * both lists so the change survives the next filtering.
 */
package info.obvobex.startrackwebservices.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetDriver

import java.util.Locale

class DriversListAdapter(
    private val context: Context,
    private val clickListener: AssignDriverClickListener? = null
) : BaseAdapter() {

    private val app = context.applicationContext as StartrackApp

    /**
     * This is the full list, sorted by first name. setItems and the filter lock it while replacing
     * or reading it.
     */
    private val assetDrivers = mutableListOf<AssetDriver>()
    /**
     * These are the rows actually shown. Every position passed to getCount, getItem and getView
     * refers to this list, and only publishResults refills it.
     */
    private val filteredDrivers = mutableListOf<AssetDriver>()

    override fun getCount(): Int {
        return filteredDrivers.size
    }

    override fun getItem(position: Int): AssetDriver? {
        return filteredDrivers.getOrNull(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // A recycled row is reused when one is given, so every text, color and visibility below
        // must be set on each call.
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.driver_item_layout, parent, false)
        val driver = filteredDrivers[position]

        val txtName = view.findViewById<TextView>(R.id.txtName)
        val txtExtra = view.findViewById<TextView>(R.id.txtExtra)
        txtName.text = driver.name

        val btnAssign = view.findViewById<Button>(R.id.btnAssignDriver)
        val imgArrow = view.findViewById<ImageView>(R.id.imgArrowRight)

        val grayColor = ContextCompat.getColor(context, R.color.v3_gray)
        val greenColor = ContextCompat.getColor(context, R.color.driver_green_phone)

        // The status is checked in order. A non-zero deactivated flag wins even if a vehicle is
        // set, then an assigned vehicle shows its description. Only a driver with neither gets the
        // green available text and the assign button.
        if (driver.deactivated != 0) {
            txtExtra.text = app.getString(R.string.deactivated)
            txtExtra.setTextColor(grayColor)
            btnAssign.visibility = View.GONE
            imgArrow.visibility = View.VISIBLE
        } else if (driver.vehicleId != null) {
            txtExtra.text = driver.vehicleDescription
            txtExtra.setTextColor(grayColor)
            btnAssign.visibility = View.GONE
            imgArrow.visibility = View.VISIBLE
        } else {
            txtExtra.text = app.getString(R.string.available)
            txtExtra.setTextColor(greenColor)
            btnAssign.visibility = View.VISIBLE
            imgArrow.visibility = View.GONE

            btnAssign.setOnClickListener {
                clickListener?.onAssignClicked(driver)
            }
        }

        // For example, " anna " and "lee" give "AL". A blank part is skipped, so two blank names
        // give an empty badge.
        val init = getInitials(driver.firstName, driver.lastName)

        val imgDriver = view.findViewById<CircleImageView>(R.id.imgDriver)

        // The color is picked from the full name, so a given name gets the same color on every
        // bind.
        val color = ColorGenerator.MATERIAL.getColor(driver.name)
        val width = imgDriver.layoutParams.width
        val height = imgDriver.layoutParams.height
        // The round letter badge takes the image view's layout size. It shows until Picasso
        // finishes loading, or stays for good when the driver has no picture.
        val placeHolder = TextDrawable.builder().beginConfig().width(width).height(height).bold().fontSize(30).endConfig().buildRound(init, color)

        val driverPicId = driver.pictureId
        if (driverPicId != null) {
            val url =app.api.driverImageUrl(driverPicId, true)
            Picasso.get().load(url).placeholder(placeHolder).into(imgDriver)
        } else {
            imgDriver.setImageDrawable(placeHolder)
        }

        view.setOnClickListener {
            clickListener?.onDriverClick(driver)
        }

        return view
    }

    private fun getInitials(firstName: String, lastName: String): String {
        var initials = ""
        if (firstName.isNotBlank()) {
            initials += (firstName.trim().take(1)).uppercase()
        }
        if (lastName.isNotBlank()) {
            initials += (lastName.trim().take(1)).uppercase()
        }
        return initials
    }

    inner class DriversFilter: Filter() {

        /**
         * This is the last trimmed search, or null when the search was blank. setItems passes it
         * back to filter so new data keeps the current search.
         */
        var constraint: CharSequence? = null

        override fun performFiltering(query: CharSequence?): FilterResults {

            val results = FilterResults()

            // A blank or null query shows everyone. The copy is taken under the lock so a later
            // setItems cannot change the published list.
            if(query == null || query.isBlank()) {
                constraint = null
                val all = synchronized(assetDrivers) { ArrayList(assetDrivers) }
                results.values = all
                results.count = all.size

                return results
            } else {
                val search = query.trim()
                constraint = search
                // Matching is case-insensitive on the name or the vehicle description. For
                // example, "van" matches a driver whose vehicle is "Van 12", while a driver
                // without a vehicle can match only by name.
                val filteredDrivers = synchronized(assetDrivers) { assetDrivers.filter {
                    it.name.contains(search, ignoreCase = true) == true ||
                        it.vehicleDescription?.contains(search, ignoreCase = true) == true
                } }
                results.values = filteredDrivers
                results.count = filteredDrivers.size

                return results
            }
        }

        override fun publishResults(query: CharSequence?, results: FilterResults) {
            val list = results.values as ArrayList<AssetDriver>
            filteredDrivers.clear()
            filteredDrivers.addAll(list)
            notifyDataSetChanged()
        }

    }

    /**
     * One filter is made per adapter, so the remembered constraint persists between calls.
     */
    val filter by lazy {
        DriversFilter()
    }

    fun setItems(drivers: List<AssetDriver>) {
        // Lowercasing with Locale.ROOT makes the order ignore case and the device language.
        val sorted = drivers.sortedBy { it.firstName.lowercase(Locale.ROOT) }
        synchronized(assetDrivers) {
            assetDrivers.clear()
            assetDrivers.addAll(sorted)
        }
        // This refilters with the current search. The shown list and getCount change only once
        // publishResults runs.
        filter.filter(filter.constraint)
    }

    /**
     * The vehicle is cleared in the master list so later filtering keeps the change. In the shown
     * list it is cleared too, with a refresh only if the driver is currently shown, and the row
     * then reads as available.
     */
    fun removeVehicleFromDriver(driverId: Long) {
        assetDrivers.find { it.id == driverId }?.run {
            vehicleId = null
            vehicleDescription = null
        }
        filteredDrivers.find { it.id == driverId }?.run {
            vehicleId = null
            vehicleDescription = null
            notifyDataSetChanged()
        }
    }

    fun addVehicleToDriver(driverId: Long, vehicleId: Long?, vehicleDescription: String?) {
        assetDrivers.find { it.id == driverId }?.run {
            this.vehicleId = vehicleId
            this.vehicleDescription = vehicleDescription
        }

        filteredDrivers.find { it.id == driverId }?.run {
            this.vehicleId = vehicleId
            this.vehicleDescription = vehicleDescription
            notifyDataSetChanged()
        }
    }

    /**
     * onAssignClicked comes only from the button shown for available drivers. onDriverClick comes
     * from a tap on any row.
     */
    interface AssignDriverClickListener {
        fun onAssignClicked(driver: AssetDriver)
        fun onDriverClick(driver: AssetDriver)
    }

}
