/*
 * Builds and shows one trip on a map as a single polyline with direction arrows and one marker per
 * trip point. The constructor picks a line width from the screen size, works out the trip's
 * bounding box and prepares marker options in an array indexed like trip.tripPoints. preCompute
 * starts a background thread that fills tripDraw, then posts readyToDrawCallback on the handler;
 * draw adds that polyline and the markers, so preCompute must come first. Camera events above zoom
 * 16 start a LazyLoad thread that swaps visible markers' icons for heading arrows and posts their
 * addition to the handler. markersHashMap, keyed by trip point id, records every marker added so
 * each id is tracked only once.
 */
package info.obvobex.startrackwebservices.overlays

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.os.Handler
import android.view.Display
import android.view.WindowManager
import androidx.collection.LongSparseArray
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.mapskit.model.CommonMarkerOptions
import info.obvobex.mapskit.model.CommonPolyline
import info.obvobex.mapskit.model.CommonPolylineOptions
import info.obvobex.mapskit.model.CommonProjection
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.interfaces.ClientToRegister
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback
import info.obvobex.startrackwebservices.models.Trip
import info.obvobex.startrackwebservices.models.TripPoint
import info.obvobex.startrackwebservices.util.images.ImageHelper
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// Draws a trip's polyline, orientation arrows and point markers on a map
class TripWithMarkersOverlay(
        private val context: Context,
        private val handler: Handler,
        val trip: Trip,
        private val map: Maps,
        private val readyToDrawCallback: ReadyToDrawCallback) : DrawableMapOverlay, ClientToRegister {
    /**
     * oneInstance lives in the companion, so every overlay instance shares it; LazyLoad sets it to
     * 1 and its run resets it to 0, and cameraEvent starts a new LazyLoad only while it is 0.
     */
    companion object {
        @Volatile
        private var oneInstance = 0

        /**
         * Averages latitude and longitude separately, e.g. (10, 20) and (12, 24) give (11, 22).
         */
        private fun findMidVertex(a: LatLng, c: LatLng): LatLng {
            return LatLng((a.latitude + c.latitude) / 2.0, (a.longitude + c.longitude) / 2.0)
        }

        /**
         * Straight-line pixel distance between two screen points, e.g. (0,0) to (3,4) gives 5.0.
         */
        private fun cartesianDistance(a: Point, b: Point): Double {
            return sqrt((b.x - a.x).toDouble().pow(2.0) + (b.y - a.y).toDouble().pow(2.0))
        }
    }

    /**
     * The four bounds form the trip's lat/long box; initialize treats 0.0 as not yet set.
     */
    private var righterX = 0.0
    private var lefterX = 0.0
    private var higherY = 0.0
    private var lowerY = 0.0
    /**
     * Set by draw and removed again by removeFromMap or removeTripFromMap.
     */
    private var polyline: CommonPolyline? = null
    /**
     * Written by the ComputeStuff thread and read by draw; it stays null until that thread has
     * run.
     */
    private var tripDraw: CommonPolylineOptions? = null
    /**
     * Updated on every camera event; drawMarkers and AddMarkerRunnable read it to decide whether
     * plain reason-0 points get a marker.
     */
    private var showBitmaps = true
    private var strokeWidth = 3
    /**
     * Its length is fixed from tripPoints.size at construction, and slot i holds the options for
     * trip point i.
     */
    private val markers: Array<CommonMarkerOptions?> = arrayOfNulls(this.trip.tripPoints.size)
    val markersHashMap = LongSparseArray<CommonMarker>()
    /**
     * Arrow bitmaps cached by whole-degree heading, 0 to 359, filled lazily by LazyLoad.
     */
    private val arrows: Array<Bitmap?> = arrayOfNulls(360)
    private var onDrawFinishedListener: OnDrawFinishedListener? = null
    interface OnDrawFinishedListener {
        fun onDrawFinished(overlay: TripWithMarkersOverlay)
    }
    var pendentToShow: Long = -1

    /**
     * The width comes from the display's pixel count, e.g. 480 x 800 = 384000 is above 307200 and
     * gives 6, while 320 x 426 = 136320 gives 3.
     */
    init {
        val wd = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = wd.defaultDisplay
        val hull = Point()
        display.getSize(hull)
        // screen dimensions change trip's line size
        val pixels = hull.y * hull.x
        strokeWidth = if (pixels <= 136320) {
            3
        } else if (pixels <= 150400) {
            4
        } else if (pixels <= 307200) {
            5
        } else {
            6
        }
        // markers is declared above this block, so its array already exists when initialize fills
        // it.
        initialize()
    }

    fun setOnDrawFinishedListener(onDrawFinishedListener: OnDrawFinishedListener?) {
        this.onDrawFinishedListener = onDrawFinishedListener
    }

    /**
     * Resetting the bounds to 0.0 lets the first point seed each one; e.g. longitudes 5, 3, 7 move
     * lefterX from 5 to 3 and righterX from 5 to 7.
     */
    private fun initialize() {
        this.lefterX = 0.0
        this.higherY = 0.0
        this.lowerY = 0.0
        this.righterX = 0.0
        this.trip.tripPoints.forEachIndexed { i, tripPoint ->
            // computes the trip boundaries and builds the marker options for every trip point
            if (lefterX == 0.0) {
                lefterX = tripPoint.longitude
            } else if (lefterX > tripPoint.longitude) {
                lefterX = tripPoint.longitude
            }
            if (righterX == 0.0) {
                righterX = tripPoint.longitude
            } else if (righterX < tripPoint.longitude) {
                righterX = tripPoint.longitude
            }
            if (lowerY == 0.0) {
                lowerY = tripPoint.latitude
            } else if (lowerY > tripPoint.latitude) {
                lowerY = tripPoint.latitude
            }
            if (higherY == 0.0) {
                higherY = tripPoint.latitude
            } else if (higherY < tripPoint.latitude) {
                higherY = tripPoint.latitude
            }
            val latLng = LatLng(tripPoint.latitude, tripPoint.longitude)
            var anchor: Pair<Float, Float> = Pair(.5f, .5f) // default anchor is center
            // Precedence is alerts, then first index, then last index, then reason; in a one-point
            // trip index 0 is also the last, and the start icon wins.
            val markerIcon: Int = if (tripPoint.numberOfAlerts != null && tripPoint.numberOfAlerts >= 1) { // alert overrides everything or
                R.drawable.redflag
            } else if (i == 0) { // trip start
                anchor = Pair(1f, 1f) // start flag points to tripPoint spot
                R.drawable.trip_start
            } else if (i == trip.tripPoints.size - 1) { // trip ended
                R.drawable.trip_end
            } else { // basic tripPoint drawing
                when (tripPoint.reason) {
                    // stop duration in seconds
                    1 -> if (tripPoint.stopDuration >= 1800L) {
                        R.drawable.stop2
                    } else if (tripPoint.stopDuration >= 900L) {
                        R.drawable.stop1
                    } else {
                        R.drawable.stop0
                    }
                    2 -> R.drawable.park
                    3 -> R.drawable.start
                    46, 52 -> R.drawable.trip_end
                    103 -> R.drawable.start
                    107 -> R.drawable.park
                    181 -> R.drawable.effective_indicator
                    183 -> R.drawable.not_effective_indicator
                    else -> R.drawable.park
                }
            }
            // A bitmap is decoded for every trip point; nothing is shared between points with the
            // same icon.
            val bitmap = BitmapFactory.decodeResource(context.resources, markerIcon)
            // The only non-centre anchor set here is the start flag's (1, 1).
            markers[i] = CommonMarkerOptions(latLng, "", bitmap, 1f, true, anchor, "tp-" + tripPoint.id)
        }
    }

    /**
     * The southwest corner comes from the lowest latitude and leftmost longitude and the northeast
     * corner from the highest and rightmost; the values are only meaningful after initialize.
     */
    fun getCenteredBounds(): LatLngBounds {
        val leftBottomCorner = LatLng(lowerY, lefterX)
        val rightUpperCorner = LatLng(higherY, righterX)
        return LatLngBounds(leftBottomCorner, rightUpperCorner)
    }

    /**
     * Points with a nonzero reason, and reason-0 points with alerts, are always added; plain
     * reason-0 points only while showBitmaps is true. An id already in markersHashMap keeps its
     * earlier entry.
     */
    private fun drawMarkers(map: Maps?) {
        for ((index, markerOpts) in markers.withIndex()) {
            val tp = trip.tripPoints[index]
            var marker: CommonMarker? = null
            if (markerOpts != null) {
                if (tp.numberOfAlerts != null && tp.numberOfAlerts >= 1 && tp.reason == 0) {
                    marker = map?.addMarker(markerOpts)
                } else if (tp.reason == 0) {
                    // plain trip points are drawn only once the user zooms into the map
                    if (showBitmaps) {
                        marker = map?.addMarker(markerOpts)
                    }
                } else {
                    marker = map?.addMarker(markerOpts)
                }
            }
            if (marker != null) { // just add it to HashMap, anyways
                if (markersHashMap[tp.id] == null) {
                    markersHashMap.put(tp.id, marker)
                }
            }
        }
    }

    /**
     * Thins the trip in screen space: a point joins the line only if it lies more than 25 px from
     * the last point added. Example along a horizontal line: x = 0 is added, x = 10 is skipped, x
     * = 30 is added with an arrow at x = 15, and x = 60 is added but its midpoint 45 is only 30 px
     * from that arrow, so it gets none.
     */
    private fun calculateTripPolylineAndSpan(mapProjection: CommonProjection): CommonPolylineOptions {
        var p: Point? = null // previous point in trip (screen projection)
        var l1: LatLng? = null // previous point in trip
        var po: Point? = null // previous orientation arrow (screen projection position)
        val standDistance = 25.0 // minimum separation in pixels between drawn trip points
        val orDistance = 40.0 // minimum separation in pixels between orientation arrows

        val poly = CommonPolylineOptions()
        poly.width(strokeWidth.toFloat())
        poly.color(Color.argb(255, 77, 122, 255))
        // draw those trip elements at a distance of at least standDistance pixels
        var orientationPunt: Point?
        var arrowTargetPoint: Point
        var currentPunt: Point
        var addToPoly = true
        for (it in 0 until trip.tripPoints.size) {
            // first convert points from current map projection
            // second, look for trip elements with at least standDistance separation
            // third, not small enough -> add it
            // fourth, make some arrows
            val tripPoint = trip.tripPoints[it]
            val tripPointPuntLatLng = LatLng(tripPoint.latitude, tripPoint.longitude)
            currentPunt = mapProjection.toScreenLocation(tripPointPuntLatLng)
            if (p != null) {
                addToPoly = cartesianDistance(currentPunt, p) > standDistance
                if (addToPoly && l1 != null) { // include arrow orientation here
                    val midpoint = findMidVertex(l1, tripPointPuntLatLng) // h1 + h2 / 2
                    orientationPunt = mapProjection.toScreenLocation(midpoint)
                    arrowTargetPoint = mapProjection.toScreenLocation(tripPointPuntLatLng) // h2
                    if (po == null || cartesianDistance(po, orientationPunt) > orDistance) { // add arrowPuntPoly if distance is large enough
                        // The arrow's vertices go into the same polyline before the current point,
                        // so the line runs from the previous point through the arrow triangle and
                        // then on to the current point.
                        addArrow(mapProjection, poly, orientationPunt, arrowTargetPoint)
                        po = Point(orientationPunt)
                    }
                }
            }
            // the first point is always added, since it needs no separation
            if (addToPoly) {
                p = Point(currentPunt)
                l1 = LatLng(tripPointPuntLatLng.latitude, tripPointPuntLatLng.longitude)
                poly.add(tripPointPuntLatLng)
            }
        }
        return poly
    }

    /**
     * Draws a small triangle centred on op1 that points toward op2, sized strokeWidth + 1.5 px.
     * atan only gives -90° to 90°, so the signs of dx and dy pick the quadrant. Example with width
     * 6 and op2 straight to the right: angle 0 gives cosA 7 and sinA 0, the 45° perpendicular
     * gives 5 and 5, so the tip is (x+7, y) and the sides are (x+5, y-5) and (x-5, y+5).
     */
    private fun addArrow(mapProjection: CommonProjection, poly: CommonPolylineOptions, op1: Point, op2: Point) { // draw towards op2
        lateinit var perpendicularLine: Point // tip of arrow
        lateinit var initialObliqueLine: Point // one side of arrow
        lateinit var finalObliqueLine: Point // other side of arrow
        var angle: Double // arrow direction angle with horizontal axis
        val perpendicularAngle: Double // perpendicular angle
        val arrowLength = 1.5
        val dx = (op2.x - op1.x).toDouble()
        val dy = (op2.y - op1.y).toDouble()
        // A vertical segment would divide by zero in dy / dx, so it gets -90° or 90° directly.
        if (dx == 0.0) {
            angle = -(Math.PI / 2)
            if (op2.y > op1.y) {
                angle = Math.PI / 2
            }
            perpendicularAngle = Math.PI / 4 // 45°
        } else {
            angle = atan(dy / dx)
            if (dy / dx == 0.0) {
                perpendicularAngle = atan(1.0)
            } else {
                perpendicularAngle = atan(-1 / (dy / dx))
            }
        }
        // toInt truncates, so every offset is a whole number of pixels, e.g. 7.5 becomes 7.
        val sinA: Int = abs(sin(angle) * (strokeWidth + arrowLength)).toInt()
        val cosA: Int = abs(cos(angle) * (strokeWidth + arrowLength)).toInt()
        val sinP: Int = abs(sin(perpendicularAngle) * (strokeWidth + arrowLength)).toInt()
        val cosP: Int = abs(cos(perpendicularAngle) * (strokeWidth + arrowLength)).toInt()
        // sign is the key
        if (dx >= 0) {
            perpendicularLine = Point(op1.x + cosA, if (dy >= 0) op1.y + sinA else op1.y - sinA)
            initialObliqueLine = Point(op1.x + cosP, if (dy >= 0) op1.y - sinP else op1.y + sinP)
            finalObliqueLine = Point(op1.x - cosP, if (dy >= 0) op1.y + sinP else op1.y - sinP)
        } else {
            perpendicularLine = Point(op1.x - cosA, if (dy >= 0) op1.y + sinA else op1.y - sinA)
            initialObliqueLine = Point(op1.x - cosP, if (dy >= 0) op1.y - sinP else op1.y + sinP)
            finalObliqueLine = Point(op1.x + cosP, if (dy >= 0) op1.y + sinP else op1.y - sinP)
        }
        // closed triangle: tip, both sides, back to tip
        poly.add(mapProjection.fromScreenLocation(perpendicularLine))
        poly.add(mapProjection.fromScreenLocation(finalObliqueLine))
        poly.add(mapProjection.fromScreenLocation(initialObliqueLine))
        poly.add(mapProjection.fromScreenLocation(perpendicularLine))
    }

    /**
     * Unlike drawMarkers, this ignores reason and zoom; it returns null when the slot has no
     * options or map is null, and position must be a valid index into markers.
     */
    fun addMarker(map: Maps?, tripPoint: TripPoint, position: Int): CommonMarker? {
        var marker: CommonMarker? = null
        val markerOpts = markers[position]
        if (markerOpts != null && map != null) {
            marker = map.addMarker(markerOpts)
        }
        if (marker != null) { // just add it to HashMap, anyways
            if (markersHashMap[tripPoint.id] == null) {
                markersHashMap.put(tripPoint.id, marker)
            }
        }
        return marker
    }

    /**
     * The zoom must be strictly above 16, e.g. 16.5 shows bitmaps and 16.0 does not.
     */
    override fun cameraEvent(map: Maps, newCameraPosition: CameraPosition) {
        showBitmaps = newCameraPosition.zoom > 16
        if (oneInstance == 0 && showBitmaps) {
            LazyLoad(map).start()
        }
    }

    /**
     * If the compute thread has not yet set tripDraw, neither the line nor any marker is drawn,
     * but the listener is still notified.
     */
    override fun draw(map: Maps) {
        tripDraw?.let {
            polyline = map.addPolyline(it)
            drawMarkers(map)
        }
        onDrawFinishedListener?.onDrawFinished(this)
    }

    /**
     * Clearing markersHashMap afterwards lets later addMarker or AddMarkerRunnable calls add the
     * same ids again.
     */
    fun removeFromMap() {
        val size = markersHashMap.size()
        for (j in 0 until size) {
            val m = markersHashMap.valueAt(j)
            m?.remove()
        }
        polyline?.remove()
        markersHashMap.clear()
    }

    /**
     * Only the line goes; markers stay on the map and stay in markersHashMap.
     */
    fun removeTripFromMap() {
        polyline?.remove()
    }

    /**
     * When the map has no projection, no thread starts and readyToDrawCallback is never called.
     */
    override fun preCompute(): DrawableMapOverlay {
        map.getProjection()?.let {
            ComputeStuff(it).start()
        }
        return this
    }

    /**
     * Uses the projection captured at preCompute time, so the pixel thinning reflects that camera;
     * the callback is posted so it runs on the handler's thread.
     */
    private inner class ComputeStuff(val mapProjection: CommonProjection) : Thread() {
        override fun run() {
            tripDraw = calculateTripPolylineAndSpan(mapProjection)
            handler.post { readyToDrawCallback.onOverlayReady(this@TripWithMarkersOverlay) }
        }
    }

    /**
     * The visible-region corners are read and the shared flag is set in the constructor, on the
     * thread that creates it, before run starts.
     */
    private inner class LazyLoad(val map: Maps) : Thread() {
        val topLeft: LatLng?
        val bottomRight: LatLng?

        init {
            topLeft = map.getProjection()?.visibleRegion?.farLeft
            bottomRight = map.getProjection()?.visibleRegion?.nearRight
            oneInstance = 1
        }

        override fun run() {
            // Without a visible region nothing is loaded, and the flag is cleared so a later
            // camera event can try again.
            if (topLeft == null || bottomRight == null) {
                oneInstance = 0
                return
            }
            // locked so the trip points don't change while their markers are being submitted
            synchronized(trip.tripPoints) {
                for (i in markers.indices) {
                    if (i > trip.tripPoints.size) break
                    val tp = trip.tripPoints[i]
                    val marker = markers[i]
                    val iconPos = marker?.latLng
                    // only markers inside the visible region get an orientation arrow
                    if (iconPos != null && iconPos.longitude >= topLeft.longitude && iconPos.latitude <= topLeft.latitude && iconPos.longitude <= bottomRight.longitude && iconPos.latitude >= bottomRight.latitude) {
                        // toInt truncates a fractional heading, e.g. 359.7 becomes 359.
                        var heading = tp.heading.toInt()
                        // Reduces the heading into the 0..359 range of the arrows cache, e.g. 370
                        // becomes 10. A negative heading wraps around, e.g. -10 becomes 350.
                        heading = (heading % 360 + 360) % 360
                        // A heading already in the cache reuses its bitmap; otherwise one is built
                        // from the arrow drawable once and stored.
                        arrows[heading]?.let {
                            markers[i]?.icon = it
                        }
                                ?: run {
                                    val arrowBitmap = ImageHelper.getThumbnailBitmap(false, 14, 14, 0, 0, context.resources, R.drawable.arrow, true, heading)
                                    arrows[heading] = arrowBitmap
                                    markers[i]?.icon = arrowBitmap
                                }
                        // The centre anchor replaces the start flag's corner anchor once its icon
                        // becomes an arrow.
                        markers[i]?.anchor = Pair(.5f, .5f)
                        // Posting with zero delay queues the map change on the handler's thread
                        // instead of making it from this background thread.
                        handler.postDelayed(AddMarkerRunnable(map, i, tp), 0)
                    }
                    oneInstance = 0
                }
            }
            oneInstance = 0
        }
    }

    /**
     * Reason-0 points with no alerts (null or 0) are added only while showBitmaps is true; every
     * other point is added regardless of zoom. An id already in markersHashMap is skipped.
     */
    private inner class AddMarkerRunnable(val map: Maps, val indexR: Int, val tripPoint: TripPoint) : Runnable {
        override fun run() {
            var marker: CommonMarker? = null
            if (markersHashMap[tripPoint.id] == null) { // skip markers already on the map
                val markerOpts = markers[indexR]
                if (tripPoint.reason == 0 && (tripPoint.numberOfAlerts == null || tripPoint.numberOfAlerts == 0)) { // plain trip points depend on zoom
                    if (showBitmaps) {
                        if (markerOpts != null) {
                            marker = map.addMarker(markerOpts)
                        }
                    }
                } else {
                    if (markerOpts != null) {
                        marker = map.addMarker(markerOpts)
                    }
                }
            }
            if (marker != null) {
                // The id was checked as absent above, so put here never replaces an existing
                // marker.
                markersHashMap.put(tripPoint.id, marker)
            }
        }
    }
}
