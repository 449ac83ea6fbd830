/*
 * Switches the map's built-in zoom buttons and my-location button on or off.
 */
package info.obvobex.mapskit.factory

/**
 * The map's own controls; each implementation passes them on to its vendor's UI settings.
 */
interface UISettings {

	fun setZoomControlsEnabled(enabled: Boolean)

	fun setMyLocationButtonEnabled(enabled: Boolean)

}
