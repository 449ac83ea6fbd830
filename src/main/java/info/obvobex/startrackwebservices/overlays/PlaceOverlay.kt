/*
 * Draws one place as a geofence: a polygon when it has three or more vertices, otherwise a circle.
 * preCompute picks a color from the place's geofence group or type, builds the shape options on a
 * new thread, then posts onOverlayReady to the main thread. draw adds nothing until those options
 * exist. recolor, remove and removeFromMap change or take down the shape already on the map.
 */
package info.obvobex.startrackwebservices.overlays

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper

import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolygonOptions

import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonCircle
import info.obvobex.mapskit.model.CommonPolygon
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback
import info.obvobex.startrackwebservices.map.DrawInMapUtil
import info.obvobex.startrackwebservices.models.PlaceModel

import org.jetbrains.anko.withAlpha

class PlaceOverlay(private val context: Context, var place: PlaceModel) : DrawableMapOverlay {

    private var polygonGeofenceRaw: PolygonOptions? = null
    private var circleGeofenceRaw: CircleOptions? = null

    private var polygonalGeofence: CommonPolygon? = null
    private var invertedPolygonalGeofence: CommonPolygon? = null
    private var circularGeofence: CommonCircle? = null
    private var computeThread: Thread? = null
    private val handler: Handler

    private var callback: ReadyToDrawCallback? = null
    private val isPolygon: Boolean

    init {
        // Fixed at construction, so later changes to the place's vertices do not switch between
        // polygon and circle.
        isPolygon = place.vertices.size >= 3
        handler = Handler(Looper.getMainLooper())

        // Circles get a minimum radius of 10 meters, so a radius of 4 is drawn as 10. The new
        // value is written back into the place object itself.
        if (!isPolygon && place.radius < 10) place.radius = 10.0
    }

    fun setCallback(callback: ReadyToDrawCallback?): PlaceOverlay {
        this.callback = callback
        return this
    }

    fun getComputeThread(): Thread? {
        return computeThread
    }

    private fun getColor(): Int {
        // A groupID of -1 means no group, and the color then comes from the place type. A group
        // color gets alpha 100 of 255. An id with no matching group, or a color string that
        // parseColor rejects, throws and falls back to dark gray.
        return if (place.groupID != -1L) {
            val groups = (context.applicationContext as StartrackApp).geofenceGroups
                    .associateBy { it.id }
            val group = groups[place.groupID]
            try {
                Color.parseColor(group?.color).withAlpha(100)
            } catch (e: Exception) {
                Color.DKGRAY
            }
        } else {
            DrawInMapUtil.getColorByType(place.type)
        }
    }

    override fun preCompute(): DrawableMapOverlay {
        // getColor runs on the calling thread, and the worker only uses the resulting value.
        val color = getColor()
        computeThread = Thread(Runnable {
            // build the shape options off the main thread
            if (isPolygon) {
                polygonGeofenceRaw = DrawInMapUtil.getPolygon(place.vertices, false).fillColor(color)
                        .strokeColor(color).strokeWidth(3f)
            } else {
                circleGeofenceRaw = CircleOptions().center(LatLng(place.latitude, place.longitude))
                        .radius(place.radius).fillColor(color)
                        .strokeColor(color).strokeWidth(3f)
            }

            // The callback is checked when the worker finishes, not when preCompute is called. The
            // handler then delivers onOverlayReady on the main looper.
            if (callback != null) {
                handler.post {
                    callback?.onOverlayReady(this)
                }
            }
        })
        computeThread?.start()
        return this
    }

    override fun draw(map: Maps) {
        // If this runs before the worker has set the options, nothing is added.
        if (isPolygon) {
            polygonGeofenceRaw?.let {
                polygonalGeofence = map.addPolygon(it)
            }
        } else {
            circleGeofenceRaw?.let {
                circularGeofence = map.addCircle(it)
            }
        }
    }

    fun recolor(map: Maps, groupID: Long) {
        place.groupID = groupID
        if (isPolygon) {
            // Changes the stored options in place, then removes the old shape and redraws it, so
            // the map shows the color of the new group.
            polygonGeofenceRaw?.fillColor(getColor())?.strokeColor(getColor())
            polygonalGeofence?.remove()
            draw(map)
        } else {
            circleGeofenceRaw?.fillColor(getColor())?.strokeColor(getColor())
            circularGeofence?.remove()
            draw(map)
        }
    }

    /**
     * Keeps the shape references. removeFromMap also clears them and removes the inverted polygon.
     */
    fun remove() {
        polygonalGeofence?.remove()
        circularGeofence?.remove()
    }

    fun removeFromMap() {
        polygonalGeofence?.remove()
        polygonalGeofence = null
        invertedPolygonalGeofence?.remove()
        invertedPolygonalGeofence = null
        circularGeofence?.remove()
        circularGeofence = null
    }
}
