/*
 * Shows a preview of one asset's recent trips and links to the full trip list. newInstance puts
 * the asset into the fragment's arguments, and onCreate reads it back. Once the view exists,
 * fetchTrips shows a spinner and loads the trips on the IO dispatcher through the app's API. It
 * then passes the list to showTrips on the main thread, which sets the empty message, the view-all
 * button and the trip rows. Cancelling tripsTask stops any pending load, in part when the view
 * goes and fully when the fragment is destroyed.
 */
package info.obvobex.startrackwebservices.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.TripListActivity
import info.obvobex.startrackwebservices.TripProfileActivity
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.TripInformation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.startActivity

class TripsListFragment : Fragment() {

    /**
     * Stays null when the fragment was built without arguments; fetchTrips then skips the request
     * and shows the empty state.
     */
    private var asset: AssetModel? = null
    private val tripsTask = Job()
    /**
     * Uses the Main dispatcher so code after withContext, including showTrips, touches views on
     * the UI thread; tripsTask is the parent used to cancel every launch.
     */
    private val tripsScope = CoroutineScope(Dispatchers.Main + tripsTask)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            asset = it.getParcelable(ARG_ASSET)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tripslistfragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fetchTrips()
    }

    private fun fetchTrips() {
        // The view must already exist, which holds because only onViewCreated calls this.
        this.view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        asset?.let {
            tripsScope.launch {
                // A null result from getTripsList is passed on and handled by showTrips like an
                // empty list.
                val result: ArrayList<TripInformation>? = withContext(Dispatchers.IO) {
                    (requireContext().applicationContext as StartrackApp).getApi().getTripsList(
                        it.id, 11
                    )
                }
                showTrips(result)
            }
        } ?: run { showTrips(arrayListOf()) }
    }

    fun showTrips(result: ArrayList<TripInformation>?) {
        this.view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        // Null and empty results both show the error text and hide the view-all button.
        if (result == null || result.isEmpty()) {
            this.view!!.findViewById<TextView>(R.id.txtErrorMessage).visibility = View.VISIBLE
            this.view!!.findViewById<Button>(R.id.btnViewAllTrips).visibility = View.GONE
        } else {
            // The button appears only for more than three trips and a known asset. For example, 5
            // trips show the button and 5 rows, while 3 trips show 3 rows and no button.
            if (result.size <= 3) {
                this.view!!.findViewById<TextView>(R.id.txtErrorMessage).visibility = View.GONE
                this.view!!.findViewById<Button>(R.id.btnViewAllTrips).visibility = View.GONE
            } else {
                this.view!!.findViewById<TextView>(R.id.txtErrorMessage).visibility = View.GONE
                asset?.let { currentAsset ->
                    this.view!!.findViewById<Button>(R.id.btnViewAllTrips).visibility = View.VISIBLE
                    this.view!!.findViewById<Button>(R.id.btnViewAllTrips).setOnClickListener {
                        requireActivity().startActivity<TripListActivity>(
                            "entity" to StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY,
                            "title" to currentAsset.description,
                            "asset" to currentAsset
                        )
                    }
                }
            }
        }
        if (result != null) {
            // Caps the rows at the preview limit: 15 results give 10 rows, 4 results give 4.
            val tripsCount = TRIPS_PREVIEW_NUMBER.coerceAtMost(result.size)
            val trips = ArrayList<TripInformation>(tripsCount)
            for (ti in 0 until tripsCount) {
                val trip = result[ti]
                val view = TripListActivity.inflateTripItemView(requireContext(), trip)
                this.view!!.findViewById<LinearLayout>(R.id.lastTripsLayout).addView(view)
                trips.add(trip)
                // Rows stay inert without an asset, since the profile screen is started with it.
                asset?.let { ass ->
                    view.setOnClickListener {
                        val currTrip = result[ti]
                        // Passes the row's index as position alongside the trip itself.
                        requireActivity().startActivity<TripProfileActivity>(
                            "entity" to StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY,
                            "title" to ass.description,
                            "asset" to ass,
                            "trip" to currTrip,
                            "position" to ti
                        )
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // Pending fetches are dropped with the view; tripsTask stays active so onViewCreated can fetch again.
        tripsTask.cancelChildren()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Cancels the parent job for good, so no launch can start once the fragment is gone.
        tripsTask.cancel()
        super.onDestroy()
    }

    companion object {

        private const val ARG_ASSET = "asset"
        private const val TRIPS_PREVIEW_NUMBER = 10

        @JvmStatic
        fun newInstance(asset: AssetModel) =
            TripsListFragment().apply {
                // Keeping the asset in the arguments lets it be restored in onCreate when the
                // fragment is recreated.
                arguments = Bundle().apply {
                    putParcelable(ARG_ASSET, asset)
                }
            }
    }
}
