/*
 * Shows, in a full-screen dialog, the places that belong to one GeofenceGroup passed in through
 * the fragment arguments. newInstance stores the group in a Bundle, and onViewCreated reads it
 * back, titles the toolbar, attaches the adapter and calls loadPois. loadPois fetches the group's
 * places off the main thread and hands them to the shared poiAdapter. Only after that does it add
 * a search menu, which filters the same adapter. Tapping a place closes the dialog and opens
 * PlaceProfileActivity.
 */
package info.obvobex.startrackwebservices.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.startrackwebservices.PlaceProfileActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.adapters.PlacesListAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.GeofenceGroup
import info.obvobex.startrackwebservices.models.PlaceModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.support.v4.startActivity

class PoiListOfPoiGroupDialog : DialogFragment(), PlacesListAdapter.PlaceClickListener {

    /**
     * One adapter per fragment, shared by loadPois and the search listener, so filtering always
     * works on the loaded data; this fragment receives its click callbacks.
     */
    private val poiAdapter = PlacesListAdapter(false, this)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run in onCreate, before the dialog is built, or the theme is not
        // applied.
        this.setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.apply {
            attributes?.windowAnimations = R.style.FullScreenDialogStyle
            // Makes the window fill both dimensions instead of wrapping its content.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return inflater.inflate(R.layout.poi_list_from_group_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.top_bar).setNavigationOnClickListener {
            dismiss()
        }
        // A missing or non-GeofenceGroup argument gives null, and then the toolbar stays untitled,
        // no adapter is attached and nothing is loaded.
        val poiGroup = (arguments?.getParcelable(EXTRA_POI_GROUP) as? GeofenceGroup)
        poiGroup?.let {
            requireView().findViewById<Toolbar>(R.id.top_bar).title = it.name
            // The count comes from the group's place_cnt, not from the list fetched later.
            requireView().findViewById<Toolbar>(R.id.top_bar).subtitle = getString(
                R.string.n_places, it.place_cnt)
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = poiAdapter
            loadPois(poiGroup)
        }
    }

    private fun loadPois(poiGroup: GeofenceGroup) {
        val progress = requireView().findViewById<ProgressBar>(R.id.progress)
        progress.visibility = View.VISIBLE
        // The coroutine is tied to the fragment lifecycle, so the fetch is cancelled when the
        // fragment is destroyed; the code after withContext resumes on the main thread, where
        // views may be touched.
        lifecycleScope.launch {
            val poiArray = withContext(Dispatchers.IO) {
                (requireContext().applicationContext as StartrackApp).api.getPoisOfGroup(poiGroup.id)
            }
            // The progress bar is hidden whether or not the fetch returned places.
            requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            poiAdapter.setReferencePointArray(poiArray)
            // The search menu is added only when places exist; a null or empty result shows the
            // empty message instead.
            if(poiArray.isNullOrEmpty().not()) {
                requireView().findViewById<Toolbar>(R.id.top_bar).inflateMenu(R.menu.search_menu)
                val searchMenuItem = requireView().findViewById<Toolbar>(R.id.top_bar).menu.findItem(
                    R.id.app_bar_search)
                val searchView = searchMenuItem.actionView as SearchView
                searchView?.setOnQueryTextListener(object :
                    SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(newText: String?): Boolean {
                        // Every text change refilters the adapter, including clearing the text.
                        poiAdapter.filter(newText)
                        return true
                    }

                    // Filtering already happened on text change, so submitting adds nothing;
                    // returning true marks the event handled.
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        return true
                    }
                })
            } else {
                requireView().findViewById<TextView>(R.id.no_pois_message).visibility = View.VISIBLE
            }
        }

    }


    override fun onPlaceClicked(place: PlaceModel) {
        dismiss()
        // The dialog is dismissed before the activity starts, and the place is passed under the
        // "place" extra.
        startActivity<PlaceProfileActivity>("place" to place)
    }

    override fun onPlaceLongClicked(place: PlaceModel) {
    }

    companion object {
        private const val EXTRA_POI_GROUP = "extra_poi_group"
        /**
         * This is how the group reaches the dialog: stored as a Parcelable under EXTRA_POI_GROUP,
         * so it survives fragment recreation.
         */
        fun newInstance(poiGroup: GeofenceGroup) : PoiListOfPoiGroupDialog {
            val fragment = PoiListOfPoiGroupDialog()
            val args = Bundle()
            args.putParcelable(EXTRA_POI_GROUP, poiGroup)
            fragment.arguments = args
            return fragment
        }
    }
}
