/*
 * Shows up to STOPS_PREVIEW_NUMBER stops for one asset passed as a parcelable argument. After the
 * view is created, a coroutine on the main dispatcher fetches the stops on IO and hands them to
 * showStops. showStops fills a recycler view, or shows an error text when nothing came back. A
 * tapped row opens TripProfileActivity with the asset, trip ids and position. All fetches are
 * children of one Job tied to the view and fragment lifecycles.
 */
package info.obvobex.startrackwebservices.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.TripProfileActivity
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.Stop

import kotlinx.android.synthetic.main.fragment_stops_list.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.internals.AnkoInternals

class StopsFragment : Fragment() {


    /**
     * Stays null when no arguments were set, in which case fetchStops launches nothing and the
     * list is never filled.
     */
    private var asset: AssetModel? = null

    private val stopsTask = Job()
    /**
     * Main dispatcher lets the launched block touch views directly; the shared Job makes every
     * fetch cancellable together.
     */
    private val stopsScope = CoroutineScope(Dispatchers.Main + stopsTask)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            asset = it.getParcelable(ARG_ASSET)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_stops_list, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs on each new view, so returning from the back stack fetches the stops again.
        fetchStops()
    }


    private fun fetchStops() {

        asset?.let {

            stopsScope.launch {

                // Set before the suspension so the spinner is visible while the IO call runs.
                progressBar.visibility = View.VISIBLE

                val result = withContext(Dispatchers.IO) {
                    (requireContext().applicationContext as StartrackApp).api.getStopsList(it.id, STOPS_PREVIEW_NUMBER)
                }
                // Back on the main thread here, because withContext resumes in the launching
                // scope.
                showStops(result)

            }
        }
    }


    fun showStops(stops: ArrayList<Stop>?) {

        progressBar.visibility = View.GONE

        // A null result and an empty list are treated alike: both hide the list and show the error
        // text.
        if (stops.isNullOrEmpty()) {
            recyclerView.visibility = View.GONE
            txtErrorMessage.visibility = View.VISIBLE
            return
        }

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = StopsRecyclerViewAdapter(requireContext(), stops, object : OnListFragmentInteractionListener {
            override fun onListFragmentInteraction(stop: Stop, position: Int) {
                asset?.let {

                    // Extras are built from the captured stops list at the clicked position, e.g.
                    // tapping row 3 sends stops[3].tripID and position 3.
                    val parameters = arrayOf(
                        "entity" to StartrackApp.TRIPS_ENTITIES.ASSET_ENTITY,
                        "asset" to it,
                        "trip_id" to stops[position].tripID,
                        "trip_point_id" to stops[position].tripPointID,
                        "position" to position
                    )

                    // Anko puts each pair into the intent extras and starts the activity from the
                    // hosting activity.
                    AnkoInternals.internalStartActivity(requireActivity(), TripProfileActivity::class.java, parameters)
                }
            }
        })

        recyclerView.visibility = View.VISIBLE
        txtErrorMessage.visibility = View.GONE
    }


    override fun onDestroyView() {
        // Only the children are cancelled, so the Job stays active and a later view can launch a
        // new fetch.
        stopsTask.cancelChildren()
        super.onDestroyView()
    }


    /**
     * The scope outlives the view, so fetches still running are cancelled in onDestroyView and
     * never touch the views afterwards.
     */
    override fun onDestroy() {
        // Once the Job itself is cancelled, any later launch in stopsScope is cancelled before it
        // runs.
        stopsTask.cancel()
        super.onDestroy()
    }


    /**
     * Implemented in showStops; the adapter calls it with the tapped stop and its row position.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(stop: Stop, position: Int)
    }

    companion object {

        /**
         * Passed to getStopsList as the number of stops to request.
         */
        const val STOPS_PREVIEW_NUMBER = 20
        const val ARG_ASSET = "column-count"

        /**
         * Stores the asset under ARG_ASSET, the same key onCreate reads it back from.
         */
        @JvmStatic
        fun newInstance(asset: AssetModel) =
            StopsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_ASSET, asset)
                }
            }
    }
}
