/*
 * Functional interface for a no-argument map-ready callback, so a lambda can implement it.
 */
package info.obvobex.mapskit.listener

fun interface OnMapReadyListener {

	fun onMapReady()

}
