/*
 * Fetches fresh data for one reference point through the fragment, off the main thread. It copies
 * the fetched shape into the given refPoint in place, then builds the fragment's current geofence
 * overlay from it. A null fetch result only shows an error toast and leaves the overlay untouched.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.assetslist.AssetsFragment
import android.widget.Toast

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.models.ReferencePoint
import info.obvobex.startrackwebservices.overlays.PlaceOverlay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadSinglePoiTask(private val fragment: AssetsFragment, private val refPoint: ReferencePoint) {

    suspend fun load() {

        // Only the fetch runs on the IO dispatcher. The overlay and toast code below runs back in
        // the caller's context, which must allow UI work.
        val updatedRefPoint = withContext(Dispatchers.IO) {
            fragment.fetchReferencePoint(refPoint)
        }

        if (updatedRefPoint != null) {
            // Vertices win over radius. Without vertices and with radius 0, the point falls back
            // to a 5.0 radius, for example.
            if (updatedRefPoint.vertices != null && !updatedRefPoint.vertices!!.isEmpty()) {
                refPoint.vertices = updatedRefPoint.vertices
            } else if (updatedRefPoint.radius > 0) {
                refPoint.radius = updatedRefPoint.radius
            } else {
                refPoint.radius = 5.0
            }

            fragment.currentRPGeofence = PlaceOverlay(fragment.requireContext(), PlaceModel(refPoint))
                    .setCallback(fragment)
                    .preCompute() as PlaceOverlay
        } else {
            Toast.makeText(fragment.requireActivity(), R.string.error_loading_poi, Toast.LENGTH_SHORT).show()
        }
    }
}
