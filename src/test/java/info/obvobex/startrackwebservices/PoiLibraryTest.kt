/*
 * Covers the POI library screens inside the app: creating a POI in two steps with a name and a
 * picked group, and drawing a polygon POI on the map. It also covers creating a group with a
 * colour and choosing a POI for a new job, either nearby or by search. Each test first logs in and
 * runs PoisDownloadService so the local repositories hold the groups and POIs the screens read,
 * and most also simulate a GPS fix. Activities started for a result are built by hand from the
 * captured intent, and their result is fed back with receiveResult. Outcomes are checked in the
 * test server's places and placeGroups and in the local repository.
 */
package info.obvobex.startrackwebservices

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import info.obvobex.lib.jobs.NewJobActivity
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.ui.CreateOrEditPoiActivity
import info.obvobex.lib.pois.ui.SearchPoiGroupActivity
import info.obvobex.lib.pois.ui.SelectPoiFragment
import info.obvobex.startrackwebservices.services.PoisDownloadService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PoiLibraryTest : AppTest() {

    /** Logs in and downloads the POIs and groups into the database, as the main screen does. */
    private fun logInAndDownload() {
        logIn()
        // exec only records a service start under Robolectric. So the service is built from
        // nextStartedService, and its command is run directly.
        PoisDownloadService.exec(app, true)
        Robolectric.buildService(PoisDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil("the POI download") {
            // The repository reads are suspend calls, hence runBlocking. The download counts as
            // done at two or more groups and five or more POIs found for an empty query.
            runBlocking { app.poiGroupRepository.getPoiGroups().size >= 2 && app.poiRepository.searchPois("").size >= 5 }
        }
    }

    /**
     * Grants fine location and pushes a GPS fix at the given point, with 10 m accuracy and the
     * current time.
     */
    private fun standAt(latitude: Double, longitude: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; accuracy = 10f; time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /**
     * Measures and lays the list out at 1080 by 5000 pixels so its row views exist, then returns
     * them. Rows that do not fit are not among the children.
     */
    private fun laidOut(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Safe calls skip rows that lack the id view instead of throwing. If no row matches, first
     * throws NoSuchElementException.
     */
    private fun row(list: RecyclerView, id: Int, text: String): View =
        laidOut(list).first { it.findViewById<TextView>(id)?.text?.toString() == text }

    private fun serverPlace(name: String) =
        server.client("demo").getAsJsonArray("places").map { it.asJsonObject }.firstOrNull { it.get("name").asString == name }

    @Test
    fun poiIsCreatedWithNameAndPickedGroupButNotWithoutThem() {
        logInAndDownload()
        standAt(19.43, -99.13)
        val create = Robolectric.buildActivity(CreateOrEditPoiActivity::class.java,
            Intent(app, CreateOrEditPoiActivity::class.java)).setup().get()
        // action_next moves to the second step, a fragment tagged POI_SAVE, and idling lets it
        // attach.
        shadowOf(create).clickMenuItem(R.id.action_next)
        shadowOf(Looper.getMainLooper()).idle()
        val step = create.supportFragmentManager.findFragmentByTag("POI_SAVE")!!.requireView()

        // Saving is refused in order: first a missing name, shown as a field error, then a missing
        // group, shown as a toast.
        step.findViewById<View>(R.id.btnSavePoi).performClick()
        assertEquals(app.getString(R.string.write_a_name), step.findViewById<EditText>(R.id.edtPoiName).error.toString())
        step.findViewById<EditText>(R.id.edtPoiName).setText("Bodega Centro")
        step.findViewById<View>(R.id.btnSavePoi).performClick()
        assertEquals(app.getString(R.string.poislib_group_required), ShadowToast.getTextOfLatestToast())

        pickGroup(create, step, "Customers")
        assertEquals("Customers", step.findViewById<TextView>(R.id.txtPoiGroup).text.toString())

        step.findViewById<View>(R.id.btnSavePoi).performClick()
        waitUntil("the saved POI") { create.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        val place = serverPlace("Bodega Centro")!!
        // The picked Customers group is 11 on the server. The POI's y must equal the simulated
        // latitude to within 1e-6.
        assertEquals(11L, place.get("group_id").asLong)
        assertEquals(19.43, place.get("y").asDouble, 1e-6)
        assertTrue(runBlocking { app.poiRepository.searchPois("Bodega").isNotEmpty() })
    }

    /** Picks the group on the group screen that the second step opens, and hands its answer back. */
    private fun pickGroup(create: CreateOrEditPoiActivity, step: View, name: String) {
        step.findViewById<View>(R.id.txtPoiGroup).performClick()
        val pick = shadowOf(create).nextStartedActivityForResult.intent
        val groups = Robolectric.buildActivity(SearchPoiGroupActivity::class.java, pick).setup().get()
        val list = groups.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the groups") { (list.adapter?.itemCount ?: 0) >= 2 }
        row(list, R.id.geofenceGroupName, name).performClick()
        // Hands the group screen's result code and intent to the create screen as if that screen
        // had returned. txtPoiGroup must then show the picked group.
        shadowOf(create).receiveResult(pick, shadowOf(groups).resultCode, shadowOf(groups).resultIntent)
    }

    @Test
    fun polygonDrawnOnTheMapIsSavedAsThePlacesCorners() {
        logInAndDownload()
        standAt(19.43, -99.13)
        val create = Robolectric.buildActivity(CreateOrEditPoiActivity::class.java,
            Intent(app, CreateOrEditPoiActivity::class.java)).setup().get()
        // Each poll advances the looper one second. The map counts as ready once GoogleMap.of
        // finds it and it has drawn a circle.
        waitUntil("the map") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); GoogleMap.of(create.window.decorView)?.circles?.isNotEmpty() == true }
        val map = GoogleMap.of(create.window.decorView)!!
        create.findViewById<View>(R.id.btnPolygonal).performClick()
        val corners = listOf(LatLng(19.430, -99.130), LatLng(19.432, -99.128), LatLng(19.428, -99.127))
        corners.forEach { map.clickMap(it) }
        // Three map clicks give three corners, and the polygon closes its ring by repeating the
        // first point. For example, corners A, B, C give the points A, B, C, A.
        assertEquals(corners + corners[0], map.polygons.single().points)
        // Tapping the polygon button again keeps the drawn corners, also once a corner is dragged.
        create.findViewById<View>(R.id.btnPolygonal).performClick()
        map.dragMarker(map.markers.last(), corners[2])

        shadowOf(create).clickMenuItem(R.id.action_next)
        shadowOf(Looper.getMainLooper()).idle()
        val step = create.supportFragmentManager.findFragmentByTag("POI_SAVE")!!.requireView()
        step.findViewById<EditText>(R.id.edtPoiName).setText("Patio Norte")
        pickGroup(create, step, "Customers")
        step.findViewById<View>(R.id.btnSavePoi).performClick()
        waitUntil("the saved POI") { create.isFinishing }
        // The server's corners string must split into exactly three comma-separated parts.
        assertEquals(3, serverPlace("Patio Norte")!!.get("corners").asString.split(",").size)
    }

    @Test
    fun newGroupIsCreatedWithItsColourButNotWithoutName() {
        logInAndDownload()
        val groups = Robolectric.buildActivity(SearchPoiGroupActivity::class.java,
            Intent(app, SearchPoiGroupActivity::class.java)).setup().get()

        shadowOf(groups).clickMenuItem(R.id.action_new_poi_group)
        // Confirming an empty name must raise the write_a_name toast and leave the group screen
        // open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.write_a_name) }
        assertTrue(!groups.isFinishing)

        shadowOf(groups).clickMenuItem(R.id.action_new_poi_group)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.edtName).setText("Depots")
        dialog.findViewById<View>(R.id.imgColor).performClick()
        val colors = app.resources.getIntArray(R.array.geofence_groups_colors)
        // The colour grid opens in its own dialog, now the latest one. Cell 3 is the fourth entry
        // of the colours array.
        val grid = ShadowAlertDialog.getLatestAlertDialog().findViewById<android.widget.GridView>(R.id.gridView)
        grid.performItemClick(null, 3, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Creating a group finishes the screen with the new PoiGroup in its result. Its serverId
        // must match the server's id, and the server colour must be colors[3] as #RRGGBB.
        waitUntil("the new group") { groups.isFinishing }
        val group = shadowOf(groups).resultIntent.getParcelableExtra<PoiGroup>(SearchPoiGroupActivity.EXTRA_POI_GROUP)!!
        assertEquals("Depots", group.name)
        val kept = server.client("demo").getAsJsonArray("placeGroups").map { it.asJsonObject }.first { it.get("name").asString == "Depots" }
        assertEquals(group.serverId, kept.get("id").asLong)
        assertEquals("#%06X".format(0xFFFFFF and colors[3]), kept.get("color").asString)
    }

    @Test
    fun newJobPicksANearbyPoiOrOneFoundBySearch() {
        logInAndDownload()
        // The simulated fix is what the chooser's nearby suggestions are based on.
        standAt(19.409, -99.122)
        val job = Robolectric.buildActivity(NewJobActivity::class.java).setup().get()
        job.findViewById<View>(R.id.new_job_poi).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Tapping the POI field adds a SelectPoiFragment, and single() requires exactly one of
        // them.
        val select = job.supportFragmentManager.fragments.filterIsInstance<SelectPoiFragment>().single().requireView()

        val suggestions = select.findViewById<RecyclerView>(R.id.suggestionsRecyclerView)
        waitUntil("the nearby places") { (suggestions.adapter?.itemCount ?: 0) > 0 }
        // Picking a suggestion must write the POI's name into new_job_poi once the looper is idle.
        row(suggestions, R.id.poiItemName, "Mercado Jamaica").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Mercado Jamaica", job.findViewById<TextView>(R.id.new_job_poi).text.toString())

        job.findViewById<View>(R.id.new_job_poi).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val again = job.supportFragmentManager.fragments.filterIsInstance<SelectPoiFragment>().single().requireView()
        // The search field is the toolbar's action view. The query is typed without submitting,
        // and idling 500 ms runs any work posted with a delay of up to that long.
        val search = again.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        search.setQuery("taller", false)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        val results = again.findViewById<RecyclerView>(R.id.searchResultsRecyclerView)
        waitUntil("the search") { (results.adapter?.itemCount ?: 0) > 0 }
        // Only Taller Ruiz may match "taller". Picking it must replace the earlier choice in
        // new_job_poi.
        assertEquals(listOf("Taller Ruiz"), laidOut(results).map { it.findViewById<TextView>(R.id.poiItemName).text.toString() })
        row(results, R.id.poiItemName, "Taller Ruiz").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Taller Ruiz", job.findViewById<TextView>(R.id.new_job_poi).text.toString())
    }
}
