/*
 * Single no-argument callback, Change, for announcing that something changed.
 */
package info.obvobex.startrackwebservices.interfaces;

public interface NotifyChangeCallback {
    void Change();
}
