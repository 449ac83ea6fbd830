/*
 * Robolectric tests of the main screen's Assets tab. They cover the fleet rows, the switch between
 * recent and all assets per user, search, the map toggles, handing a filtered list to its own map
 * through a Parcel, and the fleet service's fetches. Each openAssetsTab call logs in and builds a
 * new MainActivity into main. list is a getter, so every read goes to the current activity's
 * ListView. renameOnServer edits the shared server data, and the tests that use it put the name
 * back in a finally block.
 */
package info.obvobex.startrackwebservices

import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.services.FSUpdateService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssetsTabTest : AppTest() {

    /**
     * Reassigned by every openAssetsTab call; reading it before the first call throws.
     */
    private lateinit var main: MainActivity
    private val list get() = main.findViewById<ListView>(R.id.assetsListView)

    /** Logs in as the app does and opens the main screen on its Assets tab, with the fleet listed. */
    private fun openAssetsTab(user: String = "ana", password: String = "secret1") {
        // The default credentials belong to one test user, and tests pass others to switch users.
        logIn(user, password)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the fleet list") { (list.adapter?.count ?: 0) > 0 }
        // Runs posted row updates after the list first fills, so rows are complete before they are
        // read.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Descriptions in adapter order; they reflect the current filter or recent mode.
     */
    private fun names() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as AssetModel).description }

    private fun row(name: String): View {
        val position = names().indexOf(name)
        // Builds a fresh row view for the named asset. A missing name gives an index of -1, which
        // getView cannot handle.
        return list.adapter.getView(position, null, list)
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Menu items are looked up on the AppCompat action bar toolbar that MainActivity uses.
     */
    private fun menuItem(id: Int) = main.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.findItem(id)

    private fun renameOnServer(id: Long, name: String) {
        // Edits the server's JSON in place, so the next fleet fetch returns the new description.
        server.client("demo").getAsJsonArray("assets").map { it.asJsonObject }
            .first { it.get("id").asLong == id }.addProperty("desc", name)
    }

    @Test
    fun listsTheFleetWithStatusSensorsAndFleetAndSwitchesBetweenRecentAndAll() {
        openAssetsTab()
        // Both sides are sorted because the list's order is not part of what is checked.
        assertEquals(listOf("Truck 12", "Van 3", "Field agent Rosa", "Phone 555-0142").sorted(), names().sorted())
        val truck = row("Truck 12")
        assertEquals("Position", text(truck, R.id.assetState))
        assertEquals("North", text(truck, R.id.assetGroup))
        assertEquals("Av. Juarez, Centro", text(truck, R.id.assetPoi))
        val sensor = truck.findViewById<android.view.ViewGroup>(R.id.assetSensors).getChildAt(0)
        // Only the first sensor row is checked, as a name and value pair.
        assertEquals("Temp" to "4", text(sensor, R.id.txtSensorName) to text(sensor, R.id.txtSensorValue))

        // Nothing opened yet: the recent list is empty; an opened asset becomes recent.
        main.findViewById<TextView>(R.id.segBtnRecent).performClick()
        assertEquals(0, list.adapter.count)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.noRecentAssetsLayout).visibility)
        main.findViewById<TextView>(R.id.segBtnName).performClick()
        shadowOf(list).populateItems()
        // Opening an asset from the full list both starts its profile and adds it to the recent
        // list.
        shadowOf(list).performItemClick(names().indexOf("Van 3"))
        assertEquals(AssetProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.findViewById<TextView>(R.id.segBtnRecent).performClick()
        assertEquals(listOf("Van 3"), names())
    }

    @Test
    fun recentAssetsStayWithTheUserWhoOpenedThem() {
        openAssetsTab()
        shadowOf(list).populateItems()
        shadowOf(list).performItemClick(names().indexOf("Van 3"))
        // Logging in again as the same user and reopening the tab keeps the asset opened earlier
        // in the recent list.
        openAssetsTab()
        assertEquals(listOf("Van 3"), names())

        // Another user sees the whole fleet but an empty recent list, so recents are kept per
        // user.
        openAssetsTab("luis", "secret2")
        assertEquals(4, list.adapter.count)
        main.findViewById<TextView>(R.id.segBtnRecent).performClick()
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun searchFiltersTheListAndShowsTheEmptyStateWithoutMatches() {
        openAssetsTab()
        val search = menuItem(R.id.assetsMenuSearch)
        search.expandActionView()
        val searchView = search.actionView as SearchView

        // "van" matches "Van 3" regardless of case.
        searchView.setQuery("van", false)
        waitUntil("the filtered list") { names() == listOf("Van 3") }
        // The names in the expected result do not contain "south", so the search also matches
        // assets by their fleet.
        searchView.setQuery("south", false)
        waitUntil("the fleet's assets") { names().sorted() == listOf("Phone 555-0142", "Van 3") }
        searchView.setQuery("zzz", false)
        // With no match, the list is empty and the no-results layout is shown.
        waitUntil("the empty state") { main.findViewById<View>(R.id.noAssetsFoundLayout).visibility == View.VISIBLE }
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun mapMenuAndAddressButtonShowTheMapInPlaceOfTheList() {
        openAssetsTab()
        val lists = main.findViewById<View>(R.id.listsLayout)
        // The map menu item toggles: the first click hides the lists and the second brings them
        // back.
        shadowOf(main).clickMenuItem(R.id.assetsMenuMap)
        idle()
        assertEquals(View.GONE, lists.visibility)
        shadowOf(main).clickMenuItem(R.id.assetsMenuMap)
        idle()
        assertEquals(View.VISIBLE, lists.visibility)

        // Tapping a row's address also switches to the map.
        row("Truck 12").findViewById<TextView>(R.id.assetPoi).performClick()
        idle()
        assertEquals(View.GONE, lists.visibility)
    }

    @Test
    fun fleetMapShowsTheAssetsAndThePlacesOfTheAreaWhoseInfoWindowsOpenTheirProfiles() {
        openAssetsTab()
        shadowOf(main).clickMenuItem(R.id.assetsMenuMap)
        waitUntil("the map") { GoogleMap.of(main.window.decorView) != null }
        val map = GoogleMap.of(main.window.decorView)!!
        // Asset markers are told apart by a snippet of the form "v-<id>".
        val assets = { map.markers.filter { it.snippet.orEmpty().startsWith("v") } }
        waitUntil("the assets on the map") { idle(); assets().size == 4 }
        for (asset in app.currentVehiclesData.values) {
            assertEquals(LatLng(asset.latitude, asset.longitude), assets().single { it.snippet == "v-${asset.id}" }.position)
        }

        // Once the camera rests, the places of the visible area are added; tapping one shows its geofence.
        map.moveCameraByUser(CameraPosition(assets().first().position, 15f, 0f, 0f))
        // The bounds are taken after the move, so only places inside the new view are counted.
        val area = map.projection.visibleRegion.latLngBounds
        val places = { map.markers.filter { it.snippet.orEmpty().startsWith("rp") && area.contains(it.position) } }
        waitUntil("the places of the area") { idle(); places().isNotEmpty() }
        map.clickMarker(places().first())
        // Tapping a place marker draws its geofence as either a circle or a polygon.
        waitUntil("the geofence") { idle(); map.circles.isNotEmpty() || map.polygons.isNotEmpty() }
        map.clickInfoWindow(places().first())
        assertEquals(PlaceProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // An asset marker's info window opens that asset's profile.
        map.clickInfoWindow(assets().first())
        assertEquals(AssetProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun viewInMapOpensTheListedAssetsOnTheirOwnMap() {
        openAssetsTab()
        val search = menuItem(R.id.assetsMenuSearch)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("north", false)
        // "north" leaves two assets, which are the ones the map button passes on.
        waitUntil("the filtered list") { list.adapter.count == 2 }
        main.findViewById<View>(R.id.btnViewInMap).performClick()

        // The extras travel as Android passes them between screens: through a Parcel.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(FilteredMapActivity::class.java.name, started.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val chosen = started.getSerializableExtra("asset_list") as List<AssetModel>
        assertEquals(names().sorted(), chosen.map { it.description }.sorted())
        // Writing and re-reading the intent through a Parcel serialises every AssetModel, as
        // Android does between screens. An asset that cannot be serialised fails here.
        val parcel = Parcel.obtain()
        started.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val delivered = Intent.CREATOR.createFromParcel(parcel)
        val map = Robolectric.buildActivity(FilteredMapActivity::class.java, delivered).setup().get()

        // The map screen must keep running with the delivered extras instead of finishing.
        assertFalse(map.isFinishing)
        assertEquals(app.getString(R.string.map), map.supportActionBar!!.title)
    }

    @Test
    fun fleetServiceFetchesWhenBoundAndWhenAskedAndTheTabFollows() {
        openAssetsTab()
        try {
            renameOnServer(2001, "Truck 12 (bound)")
            // Binding creates the service, which fetches the fleet at once and tells the screens.
            val service = Robolectric.buildService(FSUpdateService::class.java).create().get()
            waitUntil("the fetched fleet") { "Truck 12 (bound)" in names() }
            // The created service registers itself on the app as fsUpdateService.
            assertEquals(service, app.fsUpdateService)

            renameOnServer(2001, "Truck 12 (asked)")
            // requestUpdate fetches again at once, so the second rename reaches the list without
            // waiting for a poll.
            service.requestUpdate()
            waitUntil("the asked update") { "Truck 12 (asked)" in names() }
        } finally {
            renameOnServer(2001, "Truck 12")
        }
    }
}
