/*
 * Feeds a two-section search list to a SectionAdapter-based list view, with section 0 for assets
 * and section 1 for places. Each section shows at most the first three entries of its source.
 * Assets are narrowed by the inner filter, which matches descriptions and also hands the search
 * text to the callback, while places arrive through setPlaces. Both paths replace the shown lists
 * and call notifyDataSetChanged. After that, the row, header and click methods all read
 * assetsToShow and placesToShow by section and row index.
 */
package info.obvobex.startrackwebservices.assetslist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Filter
import android.widget.TextView
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.headerlistview.SectionAdapter
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.PlaceModel
import java.util.Locale

class MapListAdapter(private val context: Context, val assets: List<AssetModel>, val mapSearchListCallback: MapSearchListCallback?) :
    SectionAdapter() {

    /**
     * Full place list from the last setPlaces call; only its first three entries are copied into
     * placesToShow.
     */
    private val places = mutableListOf<PlaceModel>()
    private val assetsToShow = mutableListOf<AssetModel>()
    private val placesToShow = mutableListOf<PlaceModel>()

    /**
     * Before any search runs, the asset section shows the first three assets as given.
     */
    init {
        if(assets.isNotEmpty()) {
            assetsToShow.addAll(assets.take(3))
        }
    }
    val filter: ModelFilter = ModelFilter()

    /**
     * A null list leaves the shown assets untouched; otherwise the list is cut to three, so five
     * matches become three rows.
     */
    private fun setArraysToShow(modelArray: List<AssetModel>?) {
        modelArray?.let {
            // Repopulate our in-memory store
            assetsToShow.clear()
            assetsToShow.addAll(it.take(3))
            notifyDataSetChanged()
        }
    }

    // SectionAdapter Methods
    override fun numberOfSections(): Int {
        return SECTIONS
    }


    /**
     * Section 0 maps to the shown assets and section 1 to the shown places; any other index has no
     * rows.
     */
    override fun numberOfRows(section: Int): Int {
        if(section < 0 || section >= SECTIONS)
            return 0

        return when (section) {
            0 -> assetsToShow.size
            1 -> placesToShow.size
            else -> 0
        }
    }


    /**
     * Both sections always get a header, even when empty, so getHeaderTitle can show its "not
     * found" title.
     */
    override fun hasSectionHeaderView(section: Int): Boolean {
        return section >= 0 && section < numberOfSections()
    }


    /**
     * A recycled view is reused and only its text is filled in. Both sections share one layout and
     * one text view, so only the text differs. A section other than 0 or 1 returns the view with
     * whatever text it already had.
     */
    override fun getRowView(section: Int, row: Int, convertView: View?, parent: ViewGroup): View {
        var modifiedConvertView = convertView
        if (modifiedConvertView == null) {
            val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            modifiedConvertView = inflater.inflate(R.layout.map_list_item_layout, parent, false)!!
        }

        when (section) {
            0 -> {
                val asset: AssetModel = assetsToShow[row]
                modifiedConvertView.findViewById<TextView>(R.id.txtNameOfAssetOrPlace).text =
                    asset.description
            }
            1 -> {
                val place = placesToShow[row]
                modifiedConvertView.findViewById<TextView>(R.id.txtNameOfAssetOrPlace).text =
                    place.name
            }
        }


        return modifiedConvertView
    }


    override fun getRowItem(section: Int, row: Int): Any? {
        return null
    }


    override fun getSectionHeaderView(section: Int, convertView: View?, parent: ViewGroup?): View {
        var modifiedConvertView : View? = convertView
        if (modifiedConvertView == null) {
            val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            modifiedConvertView = inflater.inflate(R.layout.map_list_header_layout, parent, false)
        }
        // The header is made visible each time, whatever state the reused view was in.
        modifiedConvertView!!.visibility = View.VISIBLE
        val headerTitle = modifiedConvertView.findViewById<TextView>(R.id.txtSectionTitle)
        headerTitle.text = getHeaderTitle(section).uppercase()

        return modifiedConvertView
    }


    /**
     * Any section other than 0 uses the place titles, and an empty section switches to its "not
     * found" string.
     */
    private fun getHeaderTitle(section: Int) : String {
        val stringResource = when(section) {
            0 -> if(assetsToShow.isEmpty()) R.string.no_assets_found else R.string.assets
            else -> if(placesToShow.isEmpty()) R.string.no_places_found else R.string.places
        }

        return context.getString(stringResource)
    }


    override fun getSectionHeaderItemViewType(section: Int): Int {
        return 0
    }


    override fun getSectionHeaderViewTypeCount(): Int {
        return 1;
    }

    /**
     * Row indexes refer to the shown lists, so the id passed to the callback is that of the
     * visible entry.
     */
    override fun onRowItemClick(
        parent: AdapterView<*>?,
        view: View,
        section: Int,
        row: Int,
        id: Long
    ) {
        when (section) {
            0 -> {
                val asset = assetsToShow[row]
                mapSearchListCallback?.goToAsset(asset.id)
            }
            1 -> {
                val place = placesToShow[row]
                mapSearchListCallback?.goToPlace(place.id)
            }
        }
    }

    /**
     * Replaces the stored places and shows at most the first three of them.
     */
    fun setPlaces(newPlaces: List<PlaceModel>) {
        this.places.clear()
        this.places.addAll(newPlaces)


        this.placesToShow.clear()
        this.placesToShow.addAll(this.places.take(3))
        notifyDataSetChanged()

    }

    inner class ModelFilter : Filter() {
        /**
         * Android's Filter runs this on a worker thread, so fetchPois is called from that thread
         * too. Non-empty text is sent to fetchPois and keeps the assets whose description contains
         * it, ignoring case, and a null description never matches. For example, "Van" becomes
         * "van" and matches "Delivery VAN 2". Empty text restores the full asset list.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val lowercaseConstraint = constraint.toString().lowercase(Locale.getDefault())
            val result = FilterResults()
            if (lowercaseConstraint.isNotEmpty()) {
                mapSearchListCallback?.fetchPois(lowercaseConstraint)
                synchronized(this) {
                    val modifiedModels = assets.filter {
                        it.description?.contains(lowercaseConstraint, true) ?: false

                    }
                    // Make the results object have the filtered 'values' list be the internal model list
                    result.count = modifiedModels.size
                    result.values = modifiedModels
                }
            } else {
                // Restore all of our data if we have an empty constraint for search
                synchronized(this) {
                    result.count = assets.size
                    result.values = assets
                }
            }
            return result
        }

        /**
         * Runs on the UI thread. The values are cast back to the asset list built in
         * performFiltering, and setArraysToShow then trims them to three.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            setArraysToShow(results.values as List<AssetModel>)
        }

    }

    companion object {
        const val SECTIONS = 2
    }

    /**
     * Receives the lowercase search text, or the id of a tapped asset or place row.
     */
    interface MapSearchListCallback {
        fun fetchPois(filter: String)
        fun goToPlace(placeId: Long)
        fun goToAsset(assetId: Long)
    }
}
