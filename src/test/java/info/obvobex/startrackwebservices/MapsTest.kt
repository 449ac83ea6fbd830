/*
 * Exercises the fleet map screen on both map back ends of the maps kit. HuaweiGoogleMapView hosts
 * either Google's MapView or Huawei's MapView as its first child, chosen by a stored preference or
 * by detecting Huawei's services. Each test opens FilteredMapActivity with the current fleet list
 * as an extra, drives the map's test hooks (markers, camera, clicks) and polls until asynchronous
 * updates land. The detected service is kept in CheckServiceAvailable.distributeType, which
 * outlives a single screen. So the teardown clears it and the simulated Huawei availability, so
 * that no test passes its choice on to the next.
 */
package info.obvobex.startrackwebservices

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.maps.CameraUpdateFactory
import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.Projection
import info.obvobex.mapskit.factory.MapFactory
import info.obvobex.mapskit.ui.HuaweiGoogleMapView
import info.obvobex.mapskit.utils.CheckServiceAvailable
import info.obvobex.mapskit.utils.DistributeType
import info.obvobex.startrackwebservices.services.FSUpdateService
import java.io.Serializable
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The map screens on the maps kit: which map the kit puts on a screen, and what the fleet map shows. */
@RunWith(RobolectricTestRunner::class)
class MapsTest : AppTest() {

    /**
     * Runs after every test. Without it, a service detected or made available in one test would
     * still be set when the next test opens a map.
     */
    @After
    fun forgetTheDetectedService() {
        CheckServiceAvailable.distributeType = null
        HuaweiApiAvailability.setServicesAvailable(false)
    }

    /**
     * Starts FilteredMapActivity with a copy of app.fsUpdateList as the asset_list extra and
     * returns its map view. The screen must still be open after setup, or the view would belong to
     * a finishing activity.
     */
    private fun openFleetMap(): HuaweiGoogleMapView {
        val intent = Intent(app, FilteredMapActivity::class.java)
            .putExtra("asset_list", ArrayList(app.fsUpdateList) as Serializable)
        val screen = Robolectric.buildActivity(FilteredMapActivity::class.java, intent).setup().get()
        assertFalse(screen.isFinishing)
        return screen.findViewById(R.id.mapView)
    }

    @Test
    fun mapScreenHostsGooglesMapWithoutHuaweiServicesAndHuaweisWhenPreferred() {
        // Fills app.fsUpdateList through the api before the screen reads it for its extra.
        app.api.sendLoginRequest("demo", "ana", "secret1")
        app.api.fsUpdate(app)

        // With Huawei's services not available and no stored preference, the kit must pick
        // Google's MapView.
        assertTrue(openFleetMap().getChildAt(0) is MapView)

        // The preference is stored and wins on later launches, over detection.
        MapFactory.init(app, "key", DistributeType.HUAWEI_SERVICES)
        // Clearing the cache makes the next open detect again, which still finds no Huawei
        // services. Huawei's view can then only come from the stored preference.
        CheckServiceAvailable.distributeType = null
        assertTrue(openFleetMap().getChildAt(0) is com.huawei.hms.maps.MapView)
    }

    @Test
    fun chosenAssetsStandOnTheirOwnMapWhichFitsThemAllAndOpensTheirProfile() {
        logIn()
        // The fit button works with the user's location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val view = openFleetMap()
        val screen = view.context as FilteredMapActivity
        // The map is attached asynchronously, so GoogleMap.of stays null until the view has its
        // map.
        waitUntil("the map") { GoogleMap.of(view) != null }
        val map = GoogleMap.of(view)!!
        // Only markers whose snippet starts with "v" count as fleet assets, and each is tagged
        // "v-<id>". For example, asset 2001 has the snippet "v-2001".
        val assets = { map.markers.filter { it.snippet.orEmpty().startsWith("v") } }
        // Each poll advances the main looper by one second, so posted and delayed map work gets to
        // run.
        val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        waitUntil("the assets") { idle(); assets().size == app.fsUpdateList.size }
        for (asset in app.fsUpdateList) assertEquals(LatLng(asset.latitude, asset.longitude), assets().single { it.snippet == "v-${asset.id}" }.position)

        // Moves the camera to zoom 12 over 0,0, away from the fleet, so that the fit button has to
        // bring the camera back over every asset.
        map.moveCameraByUser(CameraPosition(LatLng(0.0, 0.0), 12f, 0f, 0f))
        screen.findViewById<View>(R.id.btnMapZoomToFit).performClick()
        waitUntil("all assets in view") { idle(); assets().all { map.projection.visibleRegion.latLngBounds.contains(it.position) } }

        // The fleet service's update moves an asset that moved.
        server.client("demo").getAsJsonArray("assets").map { it.asJsonObject }.first { it["id"].asLong == 2001L }
            .addProperty("lat", 19.4401)
        // Creating FSUpdateService runs an update against the edited server data. The marker for
        // 2001 must then reach the new latitude.
        Robolectric.buildService(FSUpdateService::class.java).create()
        waitUntil("the moved asset") { idle(); assets().single { it.snippet == "v-2001" }.position.latitude == 19.4401 }

        // Clicking any asset's info window must start AssetProfileActivity from the map screen.
        map.clickInfoWindow(assets().first())
        assertEquals(AssetProfileActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun withHuaweisServicesChosenAssetsStandOnHuaweisMapWhichFitsThemAndOpensTheirProfile() {
        logIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // As at a launch on a device with Huawei's services: the service is detected anew.
        HuaweiApiAvailability.setServicesAvailable(true)
        // Clearing the cache after making the services available forces fresh detection, which
        // must now pick Huawei's map.
        CheckServiceAvailable.distributeType = null
        val view = openFleetMap()
        val map = HuaweiMap.of(view)!!
        val assets = { map.markers.filter { it.snippet.orEmpty().startsWith("v") } }
        val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        waitUntil("the assets") { idle(); assets().size == app.fsUpdateList.size }
        for (asset in app.fsUpdateList) assertEquals(LatLng(asset.latitude, asset.longitude),
            assets().single { it.snippet == "v-${asset.id}" }.position.let { LatLng(it.latitude, it.longitude) })

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(com.huawei.hms.maps.model.LatLng(0.0, 0.0), 12f))
        view.rootView.findViewById<View>(R.id.btnMapZoomToFit).performClick()
        // A marker counts as in view when its screen point lies within Projection.VIEW_WIDTH by
        // VIEW_HEIGHT, inclusive at both ends. For example, x = 0 or x = VIEW_WIDTH both pass.
        val inView = { p: android.graphics.Point -> p.x in 0..Projection.VIEW_WIDTH && p.y in 0..Projection.VIEW_HEIGHT }
        waitUntil("all assets in view") { idle(); assets().all { inView(map.projection.toScreenLocation(it.position)) } }

        // The marker is clicked first so that map.infoWindowMarker is set. Its info window is then
        // clicked, which must start AssetProfileActivity.
        map.clickMarker(assets().first())
        map.clickInfoWindow(map.infoWindowMarker!!)
        assertEquals(AssetProfileActivity::class.java.name, shadowOf(view.context as FilteredMapActivity).nextStartedActivity.component!!.className)
    }
}
