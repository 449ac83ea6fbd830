package info.obvobex.startrackwebservices.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.maps.model.LatLng

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.ReferencePoint
import info.obvobex.startrackwebservices.overlays.RPMarkersOverlay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AssetsFragment {
    private val assetsUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Get new assets to show
            val app = context.applicationContext as StartrackApp
            val fsUpdateList = app.fSUpdateList
            val preferences = app.preferences
            val fleets = preferences?.fleets

            // Without fleets there is nothing to filter by, so the broadcast is ignored.
            if (fleets != null) {
                assetsScope.launch {
                    updateAssetsLists(fsUpdateList, fleets)
                }

            }
        }
    }

    fun loadPoisFromSearch(id: Long) {
        assetsScope.launch {
            val result = withContext(Dispatchers.IO) {
                val app = getApp(this@AssetsFragment)
                var p: ReferencePoint? = app.api.getReferencePoint(id.toString())
                // Same single login-and-retry as the area fetch, so a second null leaves the map
                // untouched.
                if (p == null) {
                    app.sendLoginRequest()
                    p = app.api.getReferencePoint(id.toString())
                }
                p
            }
            // center the map on the found point and show the points around it
            if (result != null) {
                // Center first so the following area fetch covers the found point's surroundings.
                setMapCenter(LatLng(result.latitude, result.longitude), false)
                loadPoisToMap(result)
            }
        }
    }

    fun loadSinglePoi(refPoint: ReferencePoint) {
        assetsScope.launch {
            val result = withContext(Dispatchers.IO) {
                val app = getApp(this@AssetsFragment)
                var p = app.api.getReferencePoint(refPoint.id.toString())
                if (p == null) {
                    app.sendLoginRequest()
                    p = app.api.getReferencePoint(refPoint.id.toString())
                }
                p
            }
            if (result != null) {
                loadPoisToMap(result)
            }
        }
    }

    fun loadPoisToMap(poiToFocus: ReferencePoint?) {
        val app = getApp(this)
        // current visible area of the map
        val bounds = mMap.projection.visibleRegion.latLngBounds
        val bottomLeft: LatLng = bounds.southwest
        val upperRight: LatLng = bounds.northeast
        assetsScope.launch {
            val result = withContext(Dispatchers.IO) {
                // A null result is taken as an expired session: log in again and retry once. If
                // the retry is also null, nothing is drawn and no error is shown.
                var rps: ArrayList<ReferencePoint>? = app.api.getReferencePoints(bottomLeft, upperRight)
                if (rps == null) {
                    app.sendLoginRequest()
                    rps = app.api.getReferencePoints(bottomLeft, upperRight)
                }
                // add poi to focus if not already in the list
                if (poiToFocus != null && rps != null) {
                    // Compare by id rather than by object, so the focused point appears once even
                    // when the fetched copy is a different instance.
                    if (poiToFocus.id !in rps.map{ it.id }) {
                        rps.add(poiToFocus)
                    }
                }
                rps
            }
            if (result != null) {
                // The first successful fetch creates the overlay and registers it with the app;
                // later fetches only swap its points, so one overlay stays in use.
                if (currentRPOverlay == null) {
                    currentRPOverlay =
                        RPMarkersOverlay(
                            app,
                            mMap,
                            handler,
                            this@AssetsFragment,
                            result
                        )
                    app.setReferencePointMarkersOverlay(currentRPOverlay)
                } else {
                    currentRPOverlay!!.setReferencePoints(result)
                }
                if (poiToFocus != null)
                    // The focus id is set before preCompute, which then runs on the final list. A
                    // null focus keeps the previous id.
                    currentRPOverlay!!.refPointIdToTap = poiToFocus.id
                currentRPOverlay?.preCompute()
            }
        }
    }
}
