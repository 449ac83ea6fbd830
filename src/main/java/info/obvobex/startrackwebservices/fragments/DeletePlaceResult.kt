/*
 * Deletes a place by its id through the app's api, reached via the fragment's context, so the
 * fragment must be attached.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.PlaceModel

internal suspend fun deletePlaceResult(fragment: PlacesFragment, placeModel: PlaceModel): Boolean =
  (fragment.requireContext().applicationContext as StartrackApp).api.deletePlace(placeModel.id)
