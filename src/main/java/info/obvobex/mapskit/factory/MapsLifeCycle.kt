/*
 * Declares the host lifecycle calls that a map needs forwarded so its vendor view can follow the
 * host.
 */
package info.obvobex.mapskit.factory

/**
 * Host lifecycle calls a map needs passed on (onCreate is part of Maps).
 */
interface MapsLifeCycle {

	fun onStart()

	fun onResume()

	fun onPause()

	fun onStop()

	fun onDestroy()

	fun onLowMemory()

}
