/*
 * Callbacks for the start of an alert deletion and for a count of alerts.
 */
package info.obvobex.startrackwebservices.interfaces;

public interface OnDeleteAlertsListener {
    void OnDeleteStarted();

    void setDeleteText(int numberOfAlerts);
}
