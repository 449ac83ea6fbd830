/*
 * Shows up to STOPS_PREVIEW_NUMBER recent stops for one asset in a list. newInstance puts the
 * asset into the arguments, and onCreate reads it back. onViewCreated starts a coroutine on the
 * main thread that loads the stops on the IO dispatcher and passes them to showStops. showStops
 * switches between the list and an error message. Tapping a row opens TripProfileActivity for that
 * stop's trip. All loading runs under one Job: its children are cancelled when the view goes away,
 * and the Job itself is cancelled when the fragment is destroyed.
 */
package info.obvobex.startrackwebservices.assetprofile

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

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_stops_list.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.support.v4.startActivity

class StopsFragment : Fragment() {
   private var asset: AssetModel? = null
   /**
    * Parent of every fetch coroutine; onDestroyView and onDestroy cancel through it.
    */
   private val stopsTask = Job()
   private val stopsScope = CoroutineScope(Dispatchers.Main + stopsTask)

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // Stays null without arguments, and then fetchStops does nothing.
      arguments?.let {
         asset = it.getParcelable<AssetModel>(ARG_ASSET) as AssetModel?
      }
   }

   override fun onCreateView(inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
      val view = inflater.inflate(R.layout.fragment_stops_list, container, false)

      return view
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      fetchStops()
   }

   /**
    * With no asset, nothing is launched and the progress bar keeps its layout state. The views are
    * touched only on Main, and the API call runs on IO. If the view is destroyed mid-call,
    * withContext throws on cancellation, so showStops never reaches the released views.
    */
   private fun fetchStops() {
      asset?.let { asset ->
         stopsScope.launch {
            progressBar.visibility = View.VISIBLE
            val stops = withContext(Dispatchers.IO) {
               (requireContext().applicationContext as StartrackApp).api.getStopsList(asset.id, STOPS_PREVIEW_NUMBER)
            }.also {
               showStops(it)
            }
         }
      }
   }

   /**
    * A null or empty result shows txtErrorMessage instead of the list. A fresh adapter and layout
    * manager are set on every call.
    */
   private fun showStops(stops: ArrayList<Stop>?) {
      progressBar.visibility = View.GONE
      if (stops.isNullOrEmpty()) {
         recyclerView.visibility = View.GONE
         txtErrorMessage.visibility = View.VISIBLE
      } else {
         with(recyclerView) {
            layoutManager = LinearLayoutManager(this@StopsFragment.context)
            adapter = StopsRecyclerViewAdapter(requireContext(), stops, object : OnListFragmentInteractionListener {
               override fun onListFragmentInteraction(stop: Stop, position: Int) {
                  // Reads the trip ids from stops[position], the list bound to this adapter, and
                  // passes the position on as well.
                  asset?.let { startActivity<TripProfileActivity>(
                     "entity" to StartrackApp.TripEntities.ASSET_ENTITY,
                     "asset" to it,
                     "trip_id" to stops[position].tripID,
                     "trip_point_id" to stops[position].tripPointID,
                     "position" to position
                  ) }
               }
            })
         }
         recyclerView.visibility = View.VISIBLE
         txtErrorMessage.visibility = View.GONE
      }
   }

   interface OnListFragmentInteractionListener {
      fun onListFragmentInteraction(stop: Stop, position: Int)
   }

   override fun onDestroyView() {
      // Cancels only the running children, so the Job stays active and a recreated view can launch
      // a new fetch in the same scope.
      stopsTask.cancelChildren()
      super.onDestroyView()
   }

   override fun onDestroy() {
      // Cancels the Job itself, after which stopsScope can launch nothing more.
      stopsTask.cancel()
      super.onDestroy()
   }

   companion object {
      /**
       * newInstance and onCreate must use this same key.
       */
      const val ARG_ASSET = "column-count"
      /**
       * Passed to getStopsList as the number of stops to request.
       */
      const val STOPS_PREVIEW_NUMBER = 20

      @JvmStatic
      fun newInstance(asset: AssetModel): StopsFragment {
         val fragment = StopsFragment()
         fragment.arguments = Bundle().apply {
            putParcelable(ARG_ASSET, asset)
         }
         return fragment
      }
   }
}
