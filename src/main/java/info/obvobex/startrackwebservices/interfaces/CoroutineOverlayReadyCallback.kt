/*
 * Receives a coroutine-based overlay once it is ready to be drawn.
 */
package info.obvobex.startrackwebservices.interfaces

interface CoroutineOverlayReadyCallback {

    fun onOverlayReady(overlay: CoroutineDrawableMapOverlay)

}
