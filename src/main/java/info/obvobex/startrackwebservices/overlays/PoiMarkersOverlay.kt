/*
 * Keeps a list of reference points on the map as markers. It rebuilds marker options off the main
 * thread and reuses markers already on the map. Callers load points with updatePoiMarkers and then
 * call preCompute with the visible bounds. generateMarkers moves the current markers into
 * oldMarkersHashMap and builds one CommonMarkerOptions per point, and then the ready callback
 * fires. draw moves reused markers back into markersHashMap or adds new ones, and removeOldFromMap
 * deletes the markers left in oldMarkersHashMap.
 */
package info.obvobex.startrackwebservices.overlays

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable

import androidx.collection.LongSparseArray
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.google.android.gms.maps.model.LatLng

import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.mapskit.model.CommonMarkerOptions
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.interfaces.CoroutineDrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.CoroutineOverlayReadyCallback
import info.obvobex.startrackwebservices.models.GeofenceGroup
import info.obvobex.startrackwebservices.models.ReferencePoint
import info.obvobex.startrackwebservices.util.images.ImageHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PoiMarkersOverlay(private val readyToDrawCallback: CoroutineOverlayReadyCallback) : CoroutineDrawableMapOverlay {
    private val pois = mutableListOf<ReferencePoint>()
    private val poiGroups = mutableListOf<GeofenceGroup>()

    /**
     * Holds the points indexed by the previous generateMarkers pass, so the next pass can find
     * which of them lie inside the new bounds.
     */
    val poiMap = LongSparseArray<ReferencePoint>()
    private val poisInsideBounds = LongSparseArray<ReferencePoint>()
    private val markers = arrayListOf<CommonMarkerOptions>()
    val markersHashMap = LongSparseArray<CommonMarker?>()
    /**
     * Markers from the previous pass. draw takes out the ones it reuses, and removeOldFromMap
     * removes the rest from the map.
     */
    private val oldMarkersHashMap = LongSparseArray<CommonMarker?>()
    var refPointIdToTap: Long? = null

    var isVisible: Boolean = true

    override suspend fun preCompute(context: Context, upperLeft: LatLng, bottomRight: LatLng) {
        withContext(Dispatchers.IO) {
            // This overload reads the groups from the application object, so
            // context.applicationContext must be a StartrackApp or the cast throws.
            generateMarkers(context, upperLeft, bottomRight, (context.applicationContext as StartrackApp).geofenceGroups)
        }
        readyToDrawCallback.onOverlayReady(this@PoiMarkersOverlay)
    }

    suspend fun preCompute(context: Context, upperLeft: LatLng, bottomRight: LatLng, poiGroups: List<GeofenceGroup>) {
        withContext(Dispatchers.IO) {
            generateMarkers(context, upperLeft, bottomRight, poiGroups)
        }
        readyToDrawCallback.onOverlayReady(this@PoiMarkersOverlay)
    }

    @Synchronized
    private fun generateMarkers(context: Context, upperLeftBounds: LatLng, bottomRightBounds: LatLng, poiGroups: List<GeofenceGroup>) {
        // This runs over poiMap before it is cleared below, so it tests the previous pass's
        // points, not the new pois list.
        poisInsideBounds.clear()
        for (i in 0 until poiMap.size()) {
            val poi = poiMap.valueAt(i)
            if (isInsideBounds(LatLng(poi.latitude, poi.longitude), upperLeftBounds, bottomRightBounds))
                poisInsideBounds.put(poi.id, poi)
        }

        oldMarkersHashMap.clear()
        // The markers are copied before markersHashMap is cleared, so draw can still find and
        // reuse them by point id.
        oldMarkersHashMap.putAll(markersHashMap)
        markers.clear()
        markersHashMap.clear()
        poiMap.clear()

        for (poi in pois) {
            val markerPos = LatLng(poi.latitude, poi.longitude)
            val tack = getIcon(context, poi, poiGroups)
            // The anchor 0.1 to 0.9 puts the marker's tip near its lower left, and the tag for id
            // 42 reads "rp-42".
            val marker = CommonMarkerOptions(markerPos, poi.name, tack, 0f, false, 0.1f to 0.9f, "rp-${poi.id}")
            // If a point id appears twice, only the first point is stored, but every entry still
            // gets its own marker options.
            if (poiMap.get(poi.id) == null)
                poiMap.put(poi.id, poi)

            markers.add(marker)
        }
    }

    override fun draw(map: Maps) {
        if (isVisible && pois.isNotEmpty()) {
            // markers[i] belongs to pois[i] only while both come from the same pass. The bound
            // guards against updatePoiMarkers changing pois after generation.
            for (i in 0 until pois.size.coerceAtMost(markers.size)) {
                val markerOption = markers[i]
                val poi = pois[i]
                val m = oldMarkersHashMap.get(poi.id)
                if (m != null) {
                    oldMarkersHashMap.remove(poi.id)
                    markersHashMap.put(poi.id, m)
                } else if (markersHashMap.get(poi.id) == null) {
                    val mm = map.addMarker(markerOption)
                    if (mm != null) markersHashMap.put(poi.id, mm)
                }
            }

            // A point that was in bounds last pass but is gone from pois keeps its old marker and
            // is put back into poiMap.
            for (i in 0 until poisInsideBounds.size()) {
                val poi = poisInsideBounds.valueAt(i)
                // keep a previous marker of a visible POI instead of removing it
                val m = oldMarkersHashMap.get(poi.id)
                if (m != null && markersHashMap.get(poi.id) == null) {
                    markersHashMap.put(poi.id, m)
                    oldMarkersHashMap.remove(poi.id)
                    poiMap.put(poi.id, poi)
                }
            }
        }
    }

    fun toggleVisibilityOfMarkers() {
        for (i in 0 until markersHashMap.size()) {
            // Applies the current isVisible to every tracked marker, so the caller sets isVisible
            // first.
            markersHashMap[markersHashMap.keyAt(i)]?.visibility = isVisible
        }
    }

    /**
     * The point must lie east of ul and west of br, and between br's latitude and ul's. For
     * example, with ul (lat 10, lng 20) and br (lat 5, lng 25), the point (7, 22) is inside.
     */
    private fun isInsideBounds(mPos: LatLng, ul: LatLng?, br: LatLng?) =
        mPos.longitude >=
                ul!!.longitude && mPos.latitude <= ul.latitude && mPos.longitude <= br!!.longitude && mPos.latitude >= br.latitude

    private fun getIcon(context: Context, poi: ReferencePoint, poiGroups: List<GeofenceGroup>) : Bitmap {
        // A groupID of -1 marks a point without a group.
        return if (poi.groupID != (-1).toLong()) {
            var color = Color.BLACK
            try {
                for (group in poiGroups) {
                    if (group.id == poi.groupID) {
                        // parseColor throws on a malformed string. The catch then keeps black and
                        // stops the search.
                        color = Color.parseColor(group.color)
                        break
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            getTintedBitmap(color, context.resources)
        } else {
            when (poi.type.toInt()) {
                0 -> BitmapFactory.decodeResource(context.resources, R.drawable.ref0)
                1 -> BitmapFactory.decodeResource(context.resources, R.drawable.ref1)
                2 -> BitmapFactory.decodeResource(context.resources, R.drawable.ref2)
                3 -> BitmapFactory.decodeResource(context.resources, R.drawable.ref3)
                4 -> BitmapFactory.decodeResource(context.resources, R.drawable.ref4)
                else -> {
                    // An unknown type is overwritten to 0 on the point itself, not only for this
                    // icon.
                    poi.type = 0
                    BitmapFactory.decodeResource(context.resources, R.drawable.ref0)
                }
            }
        }
    }

    private fun getTintedBitmap(color: Int, res: Resources) : Bitmap {
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        val drawable =
            ResourcesCompat.getDrawable(res, R.drawable.ic_poi_tack, null)
        if (drawable != null) {
            // The drawable is rendered at its intrinsic size into an ARGB_8888 bitmap and tinted
            // with the group color.
            val bm = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bm)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            DrawableCompat.setTint(drawable, color)
            drawable.draw(canvas)
            return bm
        }
        // When the tack drawable cannot be loaded, the black tack bitmap is decoded and colored
        // through ImageHelper.
        return ImageHelper.applyColorFilter(
            BitmapFactory.decodeResource(res, R.drawable.tack_black, options),
            color
        )
    }

    @Synchronized
    fun updatePoiMarkers(points: ArrayList<ReferencePoint>?) {
        // Replaces the whole list, and a null argument leaves it empty. The markers change only
        // after the next preCompute and draw.
        pois.clear()
        if (points != null)
            pois.addAll(points)
    }

    @Synchronized
    fun removeOldFromMap() {
        // Entries may be null, so the safe call skips them.
        for (i in 0 until oldMarkersHashMap.size()) {
            oldMarkersHashMap.valueAt(i)?.remove()
        }
        oldMarkersHashMap.clear()

    }
}
