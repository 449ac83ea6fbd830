/*
 * Draws a polygon being built on a map. Each vertex gets a tinted marker and the vertices are
 * joined by a polyline. From three vertices on, a filled polygon is closed back to the first
 * vertex. Vertices arrive one at a time through addVertex or all at once through drawVertices, and
 * both remove the previous outline and fill before drawing new ones, so only one of each stays on
 * the map. Error points get their own non-draggable markers in errorColor, which drawErrors
 * replaces as a set.
 */
package info.obvobex.lib.pois.newpoi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolygonOptions

import info.obvobex.lib.pois.R
import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.mapskit.model.CommonMarkerOptions
import info.obvobex.mapskit.model.CommonPolygon
import info.obvobex.mapskit.model.CommonPolyline
import info.obvobex.mapskit.model.CommonPolylineOptions

import org.jetbrains.anko.withAlpha

class DrawablePolygonOverlay(
        private val context: Context,
        private val map: Maps,
        private val color: Int,
        private val errorColor: Int
) {
    /**
     * Both stay null until a vertex is drawn, and each redraw replaces them.
     */
    private var polygonalPath: CommonPolyline? = null
    private var closedPolygon: CommonPolygon? = null

    /**
     * Insertion order defines the edges: each vertex connects to the next, and the last connects
     * to the first once there are three or more.
     */
    private val vertices: MutableList<LatLng> = mutableListOf()
    private val errors: MutableList<LatLng> = mutableListOf()

    private val polygonMarkers: MutableList<CommonMarker> = mutableListOf()
    private val errorMarkers: MutableList<CommonMarker> = mutableListOf()

    fun addVertex(vertex: LatLng) {
        vertices += vertex

        // If addMarker returns null the marker is not tracked, so polygonMarkers can hold fewer
        // entries than vertices.
        map.addMarker(createMarker(vertex, color))?.also { marker ->
            polygonMarkers += marker
        }

        polygonalPath?.remove()
        closedPolygon?.remove()

        if (vertices.size >= 3) {
            // For vertices A, B, C the path is A, B, C, A, so both the fill and the outline close.
            val path = vertices + listOf(vertices[0])
            closedPolygon = createPolygon(path)
            polygonalPath = createPolyline(path)
        } else {
            // With one or two vertices only an open line is drawn. With a single vertex it is one
            // point.
            polygonalPath = createPolyline(vertices)
        }
    }

    /**
     * Returns a copy, so callers cannot change the tracked marker list.
     */
    fun markers(): List<CommonMarker> = polygonMarkers.toList()

    /**
     * Clear old errors and draws new ones. Pass empty list to clean old errors
     *
     * @param errors List of points at which error markers are drawn
     */
    fun drawErrors(errors: List<LatLng>) {
        this.errors.clear()
        this.errors += errors

        errorMarkers.forEach {
            it.remove()
        }
        errorMarkers.clear()

        // Unlike vertex markers, error markers are created non-draggable.
        errors.forEach {
            map.addMarker(createMarker(it, errorColor, false))?.also { marker ->
                errorMarkers += marker
            }
        }
    }

    /**
     * Clear old vertices and draws new ones. Pass empty list to clean old vertices
     *
     * @param vertices List of vertex points to which is drawn the polyline
     */
    fun drawVertices(vertices: List<LatLng>) {
        this.vertices.clear()
        this.vertices += vertices

        this.polygonMarkers.forEach {
            it.remove()
        }
        this.polygonMarkers.clear()

        vertices.forEach { p ->
            map.addMarker(createMarker(p, color))?.also { marker ->
                polygonMarkers += marker
            }
        }

        polygonalPath?.remove()
        closedPolygon?.remove()

        // Same closing rule as addVertex, applied to the whole new list at once.
        if (vertices.size >= 3) {
            val path = vertices + listOf(vertices[0])
            closedPolygon = createPolygon(path)
            polygonalPath = createPolyline(path)
        } else {
            polygonalPath = createPolyline(vertices)
        }
    }

    private fun createMarker(point: LatLng, color: Int, draggable: Boolean = true): CommonMarkerOptions {
        // The icon resource is decoded again for every marker created.
        val vertexIcon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_vertex)
        // Tint the vertex icon with the given color
        val coloredMarker = vertexIcon.applyColorFilter(color)

        return CommonMarkerOptions(
                point,
                "",
                coloredMarker,
                anchor = Pair(0.5F, 0.5F),
                draggable = draggable
        )
    }

    private fun createPolygon(path: List<LatLng>): CommonPolygon {
        // Alpha 44 of 255 gives a faint fill. A zero stroke width leaves the edge to the polyline.
        val polygonOpts = PolygonOptions().addAll(path).fillColor(color.withAlpha(44)).strokeWidth(0.0F)
        return map.addPolygon(polygonOpts)
    }

    private fun createPolyline(path: List<LatLng>): CommonPolyline = map.addPolyline(
            CommonPolylineOptions().add(path)
                    .width(5.0F)
                    .color(color)
    )

    /**
     * Clear all vertices and polygons
     */
    fun removeVertices() {
        polygonMarkers.forEach {
            it.remove()
        }
        polygonMarkers.clear()

        errorMarkers.forEach {
            it.remove()
        }
        errorMarkers.clear()

        polygonalPath?.remove()
        closedPolygon?.remove()
    }
}

/**
 * Keeps each pixel's alpha and replaces its RGB with the RGB of color. For example, pixel
 * 0x80123456 tinted with 0xFFFF0000 becomes 0x80FF0000.
 */
fun Bitmap.applyColorFilter(color: Int): Bitmap {
    val bitmapPixels = IntArray(width * height)
    val colorPixels = IntArray(width * height) { 0 }
    try {
        // If getPixels throws, bitmapPixels stays all zeros and the result is fully transparent.
        getPixels(bitmapPixels, 0, width, 0, 0, width, height)
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
    } catch (e: ArrayIndexOutOfBoundsException) {
        e.printStackTrace()
    }

    for (y in 0 until height) {
        for (x in 0 until width) {
            // Shifting right and back left by 24 keeps only the alpha byte and clears the RGB
            // bits.
            val alpha = bitmapPixels[y * width + x] ushr 24 shl 24
            colorPixels[y * width + x] = color and 0x00ffffff or alpha
        }
    }

    // The new bitmap uses the source bitmap's config.
    return Bitmap.createBitmap(colorPixels, width, height, config)
}
