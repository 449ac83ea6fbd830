/*
 * Describes a map overlay whose preCompute returns an overlay that can then be drawn.
 */
package info.obvobex.startrackwebservices.interfaces

import info.obvobex.mapskit.factory.Maps

interface DrawableMapOverlay {
    fun draw(map: Maps)
    fun preCompute(): DrawableMapOverlay
}
