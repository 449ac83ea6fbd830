/*
 * Contract for receiving a fresh list of Alert objects.
 */
package info.obvobex.startrackwebservices.interfaces;

import info.obvobex.startrackwebservices.models.Alert;

import java.util.List;

public interface UpdatableFromAlertsList {

    void updateAlerts(List<Alert> alertList);
}
