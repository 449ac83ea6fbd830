/*
 * Turns a list of asset models into map marker options and places them on a map, tracking each
 * added marker by asset id. updateAssets stores the assets, rebuilds the options keyed by id and
 * then reports the overlay ready through the optional callback. draw replaces the previous markers
 * with new ones from those options, and generateBounds spans the stored asset positions.
 */
package info.obvobex.startrackwebservices.overlays

import android.content.Context

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.mapskit.model.CommonMarkerOptions
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback
import info.obvobex.startrackwebservices.models.AssetMapMarkerOptions
import info.obvobex.startrackwebservices.models.AssetModel

class AssetsOverlay(private val context: Context, private val drawCallback: ReadyToDrawCallback?) : DrawableMapOverlay {

    private var vehiclesData: MutableList<AssetModel> = mutableListOf()
    private val vehiclesMarkerOptions: MutableMap<Long, CommonMarkerOptions> = mutableMapOf()
    val assetsMarkerMap: MutableMap<Long, CommonMarker?> = mutableMapOf()

    fun updateAssets(assets: List<AssetModel>) {
        vehiclesData.clear()
        vehiclesData.addAll(assets)
        compute(assets.toList())
    }

    override fun preCompute(): DrawableMapOverlay {
        return this
    }

    private fun compute(assets: List<AssetModel>) {
        // associateBy keeps the last options for each id, so duplicate asset ids produce a single
        // marker.
        val markerOptions = assets.map { AssetMapMarkerOptions.getMarkerOptions(context, it) }
                .associateBy { it.id }.map { Pair(it.key, it.value.markerOptions) }
        vehiclesMarkerOptions.clear()
        vehiclesMarkerOptions.putAll(markerOptions)
        drawCallback?.onOverlayReady(this)
    }

    override fun draw(map: Maps) {
        // Markers from the previous draw are taken off the map first, so repeated draws do not
        // stack copies.
        assetsMarkerMap.forEach { it.value?.remove() }
        assetsMarkerMap.clear()
        vehiclesMarkerOptions.forEach { id, marker ->
            assetsMarkerMap[id] = map.addMarker(marker)
        }
    }

    fun generateBounds(): LatLngBounds? {
        // With no assets this returns null; LatLngBounds.Builder.build throws when no point was
        // included.
        if (vehiclesData.isEmpty()) return null
        val builder = LatLngBounds.Builder()
        vehiclesData.forEach {
            val pos = LatLng(it.latitude, it.longitude)
            builder.include(pos)
        }
        return builder.build()
    }
}
