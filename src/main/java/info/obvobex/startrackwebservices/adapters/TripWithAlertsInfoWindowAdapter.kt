/*
 * Builds the info-window content for markers on a trip map. It reads the marker's snippet to find
 * out whether the marker is a trip point. A trip point shows either its alert message or its
 * reason label, date and place. Any other marker shows only its title.
 */
package info.obvobex.startrackwebservices.adapters

import android.content.Context
import android.view.View
import android.widget.TextView

import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.overlays.TripWithMarkersOverlay
import info.obvobex.startrackwebservices.util.DateTool

class TripWithAlertsInfoWindowAdapter(val context: Context, val overlay: TripWithMarkersOverlay?) :
    Maps.InfoWindowAdapter {
    /**
     * No custom frame is supplied, so getInfoContents supplies the view.
     */
    override fun getInfoWindow(marker: CommonMarker): View? {
        return null
    }

    override fun getInfoContents(marker: CommonMarker): View? {
        val view = View.inflate(context, R.layout.asset_infowindow_layout, null)

        view.findViewById<TextView>(R.id.title).apply {
            text = marker.title
            visibility = View.VISIBLE
        }

        view.findViewById<TextView>(R.id.date).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.place).visibility = View.VISIBLE

        // Trip-point snippets start with "tp" and carry the point key after the first dash; for
        // example, "tp-42" looks up key 42.
        val id = marker.snippet

        if (id != null && id.startsWith("tp")) {
            // Text after the dash that is not numeric makes toLong throw.
            val key = id.substring(id.indexOf("-") + 1).toLong()
            // A missing overlay, trip or point returns the view with only the marker title filled
            // in.
            val point = overlay?.trip?.tripPointsHashMap?.get(key) ?: return view

            // An alert takes over the window: the message appears in the date field and the title
            // and place are hidden.
            if (point.alertMessage != null) {
                view.findViewById<TextView>(R.id.date).text = point.alertMessage
                view.findViewById<TextView>(R.id.title).visibility = View.GONE
                view.findViewById<TextView>(R.id.date).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.place).visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.title).text = point.prettyReasonLabel

                // The date and the place are each hidden when null rather than shown empty.
                if (point.date != null) {
                    val dateTime = DateTool.prettyDateTime(point.date, context)
                    view.findViewById<TextView>(R.id.date).text = dateTime
                } else {
                    view.findViewById<TextView>(R.id.date).visibility = View.GONE
                }

                if (point.place != null) {
                    view.findViewById<TextView>(R.id.place).text = point.place
                } else {
                    view.findViewById<TextView>(R.id.place).visibility = View.GONE
                }
            }
        } else {
            // Markers that are not trip points show only their title.
            view.findViewById<TextView>(R.id.date).visibility = View.GONE
            view.findViewById<TextView>(R.id.place).visibility = View.GONE
        }

        return view
    }
}
