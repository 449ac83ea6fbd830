/*
 * Updates a place through the app's api, resending its current name, contact and address flag with
 * the new group id.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.PlaceModel

internal suspend fun editPlaceResult(fragment: PlacesFragment, placeModel: PlaceModel, groupID: Long): Boolean =
  (fragment.requireContext().applicationContext as StartrackApp).api.updatePlace(
    placeModel.id, placeModel.name, placeModel.contact, placeModel.isUseAsAddress, groupID
  )
