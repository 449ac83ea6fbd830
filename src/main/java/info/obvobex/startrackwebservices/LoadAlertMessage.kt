/*
 * Fetches a trip point's alerts off the main thread, then joins them into the point's alert
 * message and reopens its marker's info window so the new text shows.
 */
package info.obvobex.startrackwebservices

import android.widget.Toast
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.TripPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TripProfileActivity.loadAlertMessage(tripPoint: TripPoint) {
    val alerts = withContext(Dispatchers.IO) {
        (application as StartrackApp).api.getTripPointAlertsList(tripPoint.id)
    }
    // A null list means the request failed; an empty list instead yields an empty message.
    if (alerts == null) {
        Toast.makeText(this, R.string.errorGettingAlertMessages, Toast.LENGTH_LONG).show()
    } else {
        val alertMessagesBuilder: StringBuilder = StringBuilder()
        for ((index, alert) in alerts.withIndex()) {
            alertMessagesBuilder.append("-")
            alertMessagesBuilder.append(alert.message)
            // The newline goes only between entries, so two alerts give "-a\n-b" with no trailing
            // break.
            if (index + 1 < alerts.size) {
                alertMessagesBuilder.append("\n")
            }
        }
        tripPoint.alertMessage = alertMessagesBuilder.toString()
        currentTrip?.markersHashMap?.get(tripPoint.id)?.showInfoWindow()
    }
}
