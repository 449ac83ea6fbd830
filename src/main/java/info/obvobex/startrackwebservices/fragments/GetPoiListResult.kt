/*
 * Searches reference points through the app's api using the hint string; the fragment must be
 * attached when this is called.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.ReferencePoint

internal suspend fun getPoiListResult(fragment: PlacesFragment, hint: String): ArrayList<ReferencePoint> =
  (fragment.requireContext().applicationContext as StartrackApp).api.getReferencePointsSearch(hint)
