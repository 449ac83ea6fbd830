/*
 * Callback handed a DrawableMapOverlay once that overlay is ready.
 */
package info.obvobex.startrackwebservices.interfaces;

public interface ReadyToDrawCallback {
    void onOverlayReady(DrawableMapOverlay overlay);
}
