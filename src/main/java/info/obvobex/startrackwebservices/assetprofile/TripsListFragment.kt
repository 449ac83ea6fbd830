package info.obvobex.startrackwebservices.assetprofile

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

import org.jetbrains.anko.support.v4.startActivity

/**
 * A fragment representing a list of last trips of an asset
 */
class TripsListFragment : Fragment() {

    // Asset
    private var asset: AssetModel? = null

    // Coroutine job:
    // Makes it possible to cancel all child coroutines
    private val tripsTask = Job()

    // We create a scope tied to the Main Thread
    private val tripsScope = CoroutineScope(Dispatchers.Main + tripsTask)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // asset stays null if the arguments are missing or lack this key.
            asset = it.getParcelable(ARG_ASSET)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_tripslistfragment_list,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Obtain directly the list of logged trips
        fetchTrips()
    }

    /**
     * This uses view!!, so it must only be called after the view exists, as it is from
     * onViewCreated.
     */
    private fun fetchTrips() {
        // Show the progress bar
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // Only available for assets
        val thisAsset = asset
        // Without an asset, no request is made and the empty message is shown right away.
        if (thisAsset != null) {

            // Perform blocking network calls in IO Dispatcher
            tripsScope.launch {
                // The API call runs on the IO dispatcher, and the result comes back on the main
                // dispatcher of tripsScope, so showTrips can change views.
                val tripsList = withContext(Dispatchers.IO) {

                    (requireContext().applicationContext as StartrackApp)
                        .api.getTripsList(
                            thisAsset.id,
                            11
                        )
                }

                // Show trips
                showTrips(tripsList)
            }
        } else {
            // Without an asset there are no trips to show
            showTrips(ArrayList())
        }

    }

    private fun showTrips(tripsList: ArrayList<TripInformation>?) {
        // Hide progress bar
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

        // Show empty message
        when {
            // Both a null result and an empty list show the message and hide the "view all"
            // button.
            tripsList.isNullOrEmpty() -> {
                view!!.findViewById<TextView>(R.id.txtErrorMessage).visibility = View.VISIBLE
                view!!.findViewById<Button>(R.id.btnViewAllTrips).visibility = View.GONE
            }
            // If fits entirely
            tripsList.size <= 3 -> {
                view!!.findViewById<TextView>(R.id.txtErrorMessage).visibility = View.GONE
                view!!.findViewById<Button>(R.id.btnViewAllTrips).visibility = View.GONE
            }
            else -> {
                // This branch covers more than three trips, where the "view all" button may be
                // offered.
                view!!.findViewById<TextView>(R.id.txtErrorMessage).visibility = View.GONE

                // Only available for assets
                asset?.let { thisAsset ->
                    // Show view all trips button
                    view!!.findViewById<Button>(R.id.btnViewAllTrips).visibility = View.VISIBLE
                    // The button is shown and given a listener only when an asset is present, so
                    // without one it keeps its layout state.
                    view!!.findViewById<Button>(R.id.btnViewAllTrips).setOnClickListener {
                        startActivity<TripListActivity>(
                            "entity" to StartrackApp.TripEntities.ASSET_ENTITY,
                            "title" to thisAsset.description,
                            "asset" to thisAsset
                        )
                    }
                }
            }
        }

        // Fill the layout with last trips, up to a maximum of ten
        if (tripsList != null) {
            val tripsPreviewList = ArrayList<TripInformation>(
                TRIPS_PREVIEW_NUMBER.coerceAtMost(tripsList.size)
            )

            // At most TRIPS_PREVIEW_NUMBER rows are added. For example, 14 trips give 10 rows and
            // 2 trips give 2 rows.
            repeat(TRIPS_PREVIEW_NUMBER.coerceAtMost(tripsList.size)) { position ->
                val tripItem = tripsList[position]

                // Add item to the layout
                val tripItemLayout = TripListActivity.inflateTripItemView(
                    requireContext(),
                    tripItem
                )
                view!!.findViewById<LinearLayout>(R.id.lastTripsLayout).addView(tripItemLayout)

                tripsPreviewList.add(tripItem)

                // Setup trip item click
                // Only available in case of asset
                asset?.let { thisAsset ->
                    tripItemLayout.setOnClickListener {
                        // Each row's listener captures its own position, so tapping a row opens
                        // that trip and passes its index.
                        startActivity<TripProfileActivity>(
                            "entity" to StartrackApp.TripEntities.ASSET_ENTITY,
                            "title" to thisAsset.description,
                            "asset" to thisAsset,
                            "trip" to tripsList[position],
                            "position" to position
                        )
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // Cancel pending fetches; onViewCreated starts a new one when the view is recreated
        tripsTask.cancelChildren()

        super.onDestroyView()
    }

    /**
     * Cancelling the job stops a pending fetch from delivering its result to showTrips after the
     * fragment is destroyed.
     */
    override fun onDestroy() {
        // Cancel coroutines
        tripsTask.cancel()

        super.onDestroy()
    }

    companion object {

        /**
         * This makes the factory callable from Java as a static method.
         */
        @JvmStatic
        fun newInstance(asset: AssetModel) =
            TripsListFragment().apply {
                // The asset is put in the arguments bundle, which is kept when the fragment is
                // recreated, and onCreate reads it back.
                arguments = Bundle().apply {
                    putParcelable(ARG_ASSET, asset)
                }
            }

        // Number of trips to show up in max
        private const val TRIPS_PREVIEW_NUMBER = 10
        /**
         * The same key is used by newInstance to store the asset and by onCreate to read it.
         */
        private const val ARG_ASSET = "asset"
    }

}
