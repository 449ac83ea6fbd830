/*
 * Follows trips from an asset's profile, a driver's profile and the stops tab into the trip
 * screen, and checks the lists and the map against the trips the seeded server holds. Each test
 * logs in and builds its first activity from an intent; each next screen is built from the intent
 * the previous one recorded, through start. Point counts come from the server's JSON through
 * serverPoints, so a wait ends only when the app shows exactly what the server stores. The map's
 * polylines, markers and info window are read through GoogleMap.of on the trip screen's views.
 */
package info.obvobex.startrackwebservices

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Gallery
import android.widget.LinearLayout
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.tabs.TabLayout
import info.obvobex.startrackwebservices.fragments.DriversFragment
import info.obvobex.startrackwebservices.fragments.StopsFragment
import info.obvobex.startrackwebservices.fragments.TripsListFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TripsTest : AppTest() {

    private fun openProfile(id: Long): AssetProfileActivity {
        logIn()
        // The asset comes from currentVehiclesData, which logIn's fleet update fills.
        val intent = Intent(app, AssetProfileActivity::class.java).putExtra("asset", app.currentVehiclesData[id])
        return Robolectric.buildActivity(AssetProfileActivity::class.java, intent).setup().get()
    }

    /** Truck 12's last trip (7005) as its profile opens it, once its points are listed. */
    private fun openLastTrip(): TripProfileActivity {
        val profile = openProfile(2001)
        // The first row opens the newest trip; start then takes the recorded intent off the queue.
        tripsOfAsset(profile).getChildAt(0).performClick()
        val trip = start(profile, TripProfileActivity::class.java)
        val points = trip.findViewById<ListView>(R.id.pointsListView)
        // Waits for exact equality with the server's point count for trip 7005, not just a
        // non-empty list.
        waitUntil("the points") { points.adapter?.count == serverPoints(7005) }
        return trip
    }

    /** The number of points the server holds for a trip. */
    private fun serverPoints(tripId: Long) = server.client("demo").getAsJsonArray("trips").map { it.asJsonObject }
        .first { it["id"].asLong == tripId }.getAsJsonArray("points").size()

    private fun tripsOfAsset(profile: AssetProfileActivity): ViewGroup {
        // The profile's first TripsListFragment, which must be attached after setup.
        val tab = profile.supportFragmentManager.fragments.filterIsInstance<TripsListFragment>().first()
        val rows = tab.requireView().findViewById<LinearLayout>(R.id.lastTripsLayout)
        // The rows arrive in the background; at least one must appear.
        waitUntil("the last trips") { rows.childCount > 0 }
        return rows
    }

    private fun <T : android.app.Activity> start(from: android.app.Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun tripList(activity: TripListActivity): ListView {
        val list = activity.findViewById<ListView>(R.id.lstTrips)
        // The adapter is set once the trips arrive, so a non-null adapter marks that the load is
        // done.
        waitUntil("the trips by day") { list.adapter != null }
        return list
    }

    @Test
    fun tripsTabListsTheLastTripsAndViewAllShowsThemByDay() {
        val profile = openProfile(2001)
        val tab = profile.supportFragmentManager.fragments.filterIsInstance<TripsListFragment>().first()
        // Five rows in the tab, and the same five later in the by-day list.
        assertEquals(5, tripsOfAsset(profile).childCount)
        assertEquals(View.VISIBLE, tab.requireView().findViewById<View>(R.id.btnViewAllTrips).visibility)
        tab.requireView().findViewById<View>(R.id.btnViewAllTrips).performClick()

        val byDay = start(profile, TripListActivity::class.java)
        assertEquals(5, tripList(byDay).adapter.count)
        assertEquals(View.VISIBLE, byDay.findViewById<View>(R.id.tripCalendar).visibility)
        assert(byDay.findViewById<ViewGroup>(R.id.calendarList).childCount > 0)
    }

    @Test
    fun driverProfileViewAllShowsTheDriversTripsByDay() {
        logIn()
        // logIn above leaves loggedIn unchanged, so it is set here before MainActivity is built.
        app.loggedIn = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Drivers" }.select()
        // A lambda, so that each call looks the fragment up again; it gives null until the
        // fragment's view exists.
        val list = { main.supportFragmentManager.fragments.filterIsInstance<DriversFragment>().firstOrNull()?.view
            ?.findViewById<ListView>(R.id.driversListView) }
        waitUntil("the drivers") { (list()?.adapter?.count ?: 0) > 0 }
        // populateItems makes the ListView create its child rows, which a list that was never laid
        // out lacks.
        shadowOf(list()!!).populateItems()
        (0 until list()!!.childCount).map { list()!!.getChildAt(it) }
            .first { it.findViewById<android.widget.TextView>(R.id.txtName).text.startsWith("Carlos") }.performClick()
        val driver = start(main, DriverActivity::class.java)
        waitUntil("the driver's trips") { driver.findViewById<ViewGroup>(R.id.lastTripsLayout).childCount > 0 }
        assertEquals(View.VISIBLE, driver.findViewById<View>(R.id.btnViewAllTrips).visibility)
        driver.findViewById<View>(R.id.btnViewAllTrips).performClick()

        val byDay = start(driver, TripListActivity::class.java)
        // Carlos drove Truck 12's five trips.
        assertEquals(5, tripList(byDay).adapter.count)
    }

    @Test
    fun tripOpensWithItsPointsAndMovesToAnotherTrip() {
        val trip = openLastTrip()
        val points = trip.findViewById<ListView>(R.id.pointsListView)
        // The route is drawn on the map through its points, with markers along it.
        val map = GoogleMap.of(trip.window.decorView)!!
        // idleFor advances the main looper's clock by 1 s on each pass, which runs delayed tasks
        // such as the drawing of the map.
        waitUntil("the route") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); map.polylines.isNotEmpty() && map.markers.isNotEmpty() }
        val first = server.client("demo").getAsJsonArray("trips").map { it.asJsonObject }.first { it["id"].asLong == 7005L }
            .getAsJsonArray("points")[0].asJsonObject
        // The stored point's y is compared to latitude and its x to longitude, each within 1e-4.
        assertTrue(map.polylines.first().points.any { Math.abs(it.latitude - first["y"].asDouble) < 1e-4 && Math.abs(it.longitude - first["x"].asDouble) < 1e-4 })

        val gallery = trip.findViewById<Gallery>(R.id.tripsGallery)
        // The gallery lists the asset's five trips; selecting index 1 must load the points of trip
        // 7004.
        waitUntil("the asset's trips") { gallery.adapter.count == 5 }
        gallery.setSelection(1)
        waitUntil("the other trip's points") { points.adapter?.count == serverPoints(7004) }
    }

    @Test
    fun tripPointShowsItsAlertsAndTheMapThePlacesNearby() {
        val trip = openLastTrip()
        val points = trip.findViewById<ListView>(R.id.pointsListView)
        val map = GoogleMap.of(trip.window.decorView)!!
        val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        waitUntil("the places nearby and the trip's points") {
            // Waits until markers with both snippets the test checks exist, advancing the clock on
            // each pass.
            idle(); map.markers.any { it.snippet.orEmpty().startsWith("rp") } && map.markers.any { it.snippet == "tp-900504" }
        }

        // Clicking the fourth point must open the info window on marker tp-900504, whose view
        // texts include "104 km/h".
        shadowOf(points).performItemClick(3)
        waitUntil("the point's alert") {
            idle(); map.infoWindowMarker?.snippet == "tp-900504" && map.infoWindowView?.let { texts(it) }.orEmpty()
                .any { "104 km/h" in it }
        }
    }

    @Test
    fun stopsTabOpensTheTripAtAStop() {
        val profile = openProfile(2001)
        val tab = profile.supportFragmentManager.fragments.filterIsInstance<StopsFragment>().first()
        val recycler = tab.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the stops") { (recycler.adapter?.itemCount ?: 0) > 0 }
        // The profile's asset has exactly seven stops.
        assertEquals(7, recycler.adapter!!.itemCount)
        @Suppress("UNCHECKED_CAST")
        val adapter = recycler.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.createViewHolder(recycler, adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        holder.itemView.performClick()

        // Peeked before start consumes the intent, so its trip_id extra (-1 if missing) can pick
        // the server's point count.
        val intent = shadowOf(profile).peekNextStartedActivity()
        val trip = start(profile, TripProfileActivity::class.java)
        val points = trip.findViewById<ListView>(R.id.pointsListView)
        waitUntil("the stop's trip") { points.adapter?.count == serverPoints(intent.getLongExtra("trip_id", -1)) }
    }
}
