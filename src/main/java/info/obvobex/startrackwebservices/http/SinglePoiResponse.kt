/*
 * Response of getSinglePoi, carrying exactly one non-null Poi as data.
 */
package info.obvobex.startrackwebservices.http

import info.obvobex.lib.pois.models.Poi

class SinglePoiResponse(val data: Poi) : StsaApiResponse()
