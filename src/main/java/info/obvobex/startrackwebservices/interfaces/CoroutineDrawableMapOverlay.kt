/*
 * Describes a map overlay that suspends to prepare its content for an area bounded by two corners,
 * then draws that content onto a map.
 */
package info.obvobex.startrackwebservices.interfaces

import android.content.Context

import com.google.android.gms.maps.model.LatLng

import info.obvobex.mapskit.factory.Maps

interface CoroutineDrawableMapOverlay {

    suspend fun preCompute(context: Context, upperLeft: LatLng, bottomRight: LatLng)

    fun draw(map: Maps)

}
