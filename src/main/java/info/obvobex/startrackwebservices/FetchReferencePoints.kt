/*
 * Asks the api for the reference points inside the map's current visible region, bounded by its
 * near-left and far-right corners.
 */
package info.obvobex.startrackwebservices

import info.obvobex.mapskit.model.CommonProjection
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.ReferencePoint

fun fetchReferencePoints(app: StartrackApp, projection: CommonProjection): ArrayList<ReferencePoint>? =
    app.api.getReferencePoints(projection.visibleRegion.nearLeft, projection.visibleRegion.farRight)
