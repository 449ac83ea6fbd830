/*
 * Builds map markers for a list of reference points on a worker thread, then places them on the
 * map while reusing the markers of the previous run. preCompute starts ComputeReferencePoints,
 * which moves the current markers into oldMarkersHashMap, builds one CommonMarkerOptions per point
 * and posts onOverlayReady through the handler. draw then pairs options with points by index and
 * reuses an old marker with the same id or adds a new one. Old markers not reused stay on the map
 * until removeOldFromMap. Every method that touches the shared maps and lists runs under the
 * overlay's lock.
 */
package info.obvobex.startrackwebservices.overlays

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import androidx.collection.LongSparseArray
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.gms.maps.model.LatLng
import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.mapskit.model.CommonMarkerOptions
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback
import info.obvobex.startrackwebservices.models.ReferencePoint
import info.obvobex.startrackwebservices.util.images.ImageHelper

@Deprecated(
    message = "This class uses Threads to compute markers. An implementation using coroutines is meant to replace this functionality",
    replaceWith = ReplaceWith("PoiMarkersOverlay")
)
/**
 * The given points are copied in at construction. upperLeft and bottomRight are fixed here, so
 * bounds filtering is either always on or always off.
 */
class RPMarkersOverlay (val app : StartrackApp,
                        val upperLeft: LatLng?,
                        val bottomRight: LatLng?,
                        val handler : Handler,
                        val readyToDrawCallback: ReadyToDrawCallback,
                        referencePoints : ArrayList<ReferencePoint>?) : DrawableMapOverlay {

    /**
     * Source list for the next computation; setReferencePoints replaces it.
     */
    private val referencePoints : MutableList<ReferencePoint> = arrayListOf()
    /**
     * Rebuilt on each run and keyed by point id; with duplicate ids the first point in the list
     * wins.
     */
    val referencePointsHashMap = LongSparseArray<ReferencePoint>()
    /**
     * Points of the previous run that lie inside the bounds.
     */
    private val poisInsideBounds = LongSparseArray<ReferencePoint>()
    /**
     * markers[i] belongs to computedPoints[i]; both are filled together in run.
     */
    private val markers = arrayListOf<CommonMarkerOptions>()
    private val computedPoints = arrayListOf<ReferencePoint>()
    val markersHashMap = LongSparseArray<CommonMarker>()
    /**
     * Markers from the previous run that draw has not reused yet.
     */
    private val oldMarkersHashMap = LongSparseArray<CommonMarker>()
    var refPointIdToTap : Long? = null
    var isVisible = true

    init {
        setReferencePoints(referencePoints)
    }

    override fun preCompute(): DrawableMapOverlay {
        // Starts a new thread on each call and returns at once; the result arrives through
        // readyToDrawCallback.
        ComputeReferencePoints().start()
        return this
    }

    @Synchronized
    override fun draw(map: Maps) {
        if (this.isVisible) {

            if (computedPoints.isNotEmpty()) {

                for (i in computedPoints.indices) {
                    // Points are taken from the snapshot made when the markers were computed,
                    // and pairing stops at the shorter list.
                    if (i >= computedPoints.size || i >= markers.size) break
                    val options = markers[i]
                    val point = computedPoints[i]

                    // Reusing the old marker keeps the existing map object instead of removing and
                    // adding it again.
                    val oldMarker = oldMarkersHashMap.get(point.id)
                    if (oldMarker != null) {
                        oldMarkersHashMap.remove(point.id)
                        markersHashMap.put(point.id, oldMarker)

                    } else if(markersHashMap.get(point.id) == null) {

                        val commonMarker = map.addMarker(options)

                        if (commonMarker != null) {
                            markersHashMap.put(point.id, commonMarker)
                        }
                    }
                }

                // Keeps points that were inside the bounds last run but are missing from the new
                // list; for example, if point 7 was shown last time and is not in the new list,
                // its old marker moves back to markersHashMap and removeOldFromMap leaves it.
                for(i in 0 until poisInsideBounds.size()) {
                    val point = poisInsideBounds.valueAt(i)
                    val oldMarker = oldMarkersHashMap.get(point.id)
                    if (oldMarker != null && markersHashMap.get(point.id) == null) {
                        markersHashMap.put(point.id, oldMarker)
                        oldMarkersHashMap.remove(point.id)
                        referencePointsHashMap.put(point.id, point)
                    }
                }
            }
        }
    }

    @Synchronized
    fun toggleVisibilityOfMarkers() {
        // Only copies isVisible onto each marker, so callers set isVisible first.
        for (i in 0 until markersHashMap.size()) {
            val mapMarker = markersHashMap.get(markersHashMap.keyAt(i))
            mapMarker?.visibility = this.isVisible
        }
    }

    private fun isInsideBounds(mPos: LatLng, upperLeft: LatLng, bottomRight: LatLng): Boolean {
        // upperLeft gives the lowest longitude and highest latitude; with upperLeft (10, 5) and
        // bottomRight (0, 15), the point (5, 8) passes all four tests.
        return mPos.longitude >= upperLeft.longitude && mPos.latitude <= upperLeft.latitude
            && mPos.longitude <= bottomRight.longitude && mPos.latitude >= bottomRight.latitude
    }

    private fun getIcon(poi: ReferencePoint): Bitmap {

        // A groupID of -1 selects an icon by type instead of a group color.
        return if (poi.groupID != -1L) {
            var color: Int
            try {
                // A missing group gives black, and a color string parseColor rejects is caught
                // below and also gives black.
                color = app.geofenceGroups.find { group -> group.id == poi.groupID }?.let { Color.parseColor(it.color) } ?: Color.BLACK
            } catch (e: Exception) {
                color = Color.BLACK
                e.printStackTrace()
            }

            getTintedBitmap(color)

        } else {

            // Unknown types fall back to type 0
            val resId = when (poi.type) {
                0 -> R.drawable.ref0
                1 -> R.drawable.ref1
                2 -> R.drawable.ref2
                3 -> R.drawable.ref3
                4 -> R.drawable.ref4
                else -> {
                    // This changes the point object itself, so anyone holding it sees type 0
                    // afterwards.
                    poi.type = 0
                    R.drawable.ref0
                }
            }

            BitmapFactory.decodeResource(app.resources, resId)
        }

    }

    private fun getTintedBitmap(color: Int): Bitmap {

        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888

        // The tinted drawable is drawn at its intrinsic size; options only applies to the fallback
        // below.
        val drawable: Drawable? = ResourcesCompat.getDrawable(app.resources, R.drawable.ic_poi_tack, null)
        return if (drawable != null) {
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            DrawableCompat.setTint(drawable, color)
            drawable.draw(canvas)
            bitmap
        } else {
            ImageHelper.applyColorFilter(BitmapFactory.decodeResource(
                app.resources,
                R.drawable.tack_black,
                options
            ), color)
        }
    }

    @Synchronized
    fun setReferencePoints(points : ArrayList<ReferencePoint>?) {
        // A null list leaves the overlay empty; the change is used by the next preCompute.
        referencePoints.clear()
        points?.let{ referencePoints.addAll(it) }
    }

    @Synchronized
    fun removeOldFromMap() {
        // Called before draw, this drops every old marker, and draw then adds fresh ones for all
        // points.
        for (i in 0 until oldMarkersHashMap.size()) {
            val mapMarker = oldMarkersHashMap.valueAt(i)
            mapMarker?.remove()
        }
        oldMarkersHashMap.clear()
    }

    private inner class ComputeReferencePoints : Thread() {

        /**
         * Order matters here: bounds filtering reads referencePointsHashMap as left by the
         * previous run, so poisInsideBounds holds earlier points inside the bounds before the map
         * is cleared and rebuilt below. The overlay stays locked meanwhile, so draw on the main
         * thread never reads the maps half rebuilt.
         */
        override fun run(): Unit = synchronized(this@RPMarkersOverlay) {
            // Without both corners nothing is filtered and poisInsideBounds is never filled.
            if(upperLeft != null && bottomRight != null) {

                poisInsideBounds.clear()

                for (i in 0 until referencePointsHashMap.size()) {

                    val point = referencePointsHashMap.valueAt(i)

                    if(isInsideBounds(LatLng(point.latitude, point.longitude), upperLeft, bottomRight)) {
                        poisInsideBounds.put(point.id, point)
                    }
                }
            }

            referencePointsHashMap.clear()
            oldMarkersHashMap.clear()
            // The current markers become the old ones that draw may reuse.
            oldMarkersHashMap.putAll(markersHashMap)
            markersHashMap.clear()
            markers.clear()
            computedPoints.clear()
            // This copy keeps the pairing with markers even if setReferencePoints runs before
            // draw.
            computedPoints.addAll(referencePoints)

            for (point in referencePoints) {

                // The anchor sits near the lower left of the image, and markerId is "rp-" followed
                // by the point id.
                val options = CommonMarkerOptions(
                        LatLng(point.latitude, point.longitude),
                        title = point.name,
                        image = getIcon(point),
                        anchor = Pair(0.1f, 0.9f),
                        markerId = "rp-${point.id}")

                // Keeps the first point for each id.
                if (referencePointsHashMap.get(point.id) == null)
                    referencePointsHashMap.put(point.id, point)

                markers.add(options)
            }

            // The callback runs later on the handler's thread, after this lock is released.
            handler.post {readyToDrawCallback.onOverlayReady(this@RPMarkersOverlay)}
        }
    }
}
