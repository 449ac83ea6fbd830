/*
 * Robolectric tests of the drivers screens against the fake server that AppTest provides. They
 * cover the drivers tab of MainActivity, with its search, refresh and vehicle assignment, and the
 * DriverActivity profile, with saving, vehicle removal, trip links and photo upload. Every test
 * starts from driversTab, and carlosProfile builds on it. Each test checks the views, and through
 * serverItem it also checks the server's JSON under client "demo". That way a change that reaches
 * only one side fails. Rows are read through populateItems, because under Robolectric a ListView
 * has no row views until its items are populated.
 */
package info.obvobex.startrackwebservices

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import info.obvobex.startrackwebservices.fragments.DriversFragment
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.services.DriversUpdateService
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DriversTest : AppTest() {

    /**
     * Logs in, builds MainActivity through setup and selects the tab by its label rather than by
     * position. It returns only once the drivers adapter holds at least one item.
     */
    private fun driversTab(): Pair<MainActivity, ListView> {
        logIn()
        app.loggedIn = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Drivers" }.select()
        // The fragment and its view exist only after the tab is selected, so this is a lambda that
        // searches the fragment manager again on every call and yields null until then.
        val list = { main.supportFragmentManager.fragments.filterIsInstance<DriversFragment>().firstOrNull()?.view
            ?.findViewById<ListView>(R.id.driversListView) }
        waitUntil("the drivers") { (list()?.adapter?.count ?: 0) > 0 }
        return main to list()!!
    }

    /**
     * Returns the txtName text of every populated row, in list order.
     */
    private fun names(list: ListView): List<String> {
        shadowOf(list).populateItems()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txtName).text.toString() }
    }

    /**
     * Returns the first row whose name starts with the prefix, so a first name is enough. If no
     * row matches, first throws.
     */
    private fun row(list: ListView, name: String): View {
        shadowOf(list).populateItems()
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txtName).text.startsWith(name) }
    }

    /**
     * Finds the record with this id in the "demo" client's array under key. It throws if the array
     * has no such id.
     */
    private fun serverItem(key: String, id: Long): JsonObject =
        server.client("demo").getAsJsonArray(key).map { it.asJsonObject }.first { it["id"].asLong == id }

    @Test
    fun driversTabListsSearchesAndRefreshesTheDrivers() {
        val (main, list) = driversTab()
        // Rows show the full name, so only the first word is compared. This also fixes the order
        // of the three drivers.
        assertEquals(listOf("Carlos", "Jorge", "Marta"), names(list).map { it.substringBefore(" ") })

        // The search item may appear only after the fragment adds its menu, so the test waits for
        // it before reading actionView.
        waitUntil("the menu") { main.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.findItem(R.id.driversMenuSearch) != null }
        val search = main.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.findItem(R.id.driversMenuSearch).actionView as SearchView
        // The query is set without submitting, so filtering has to follow the typed text. The
        // lower-case query still matches exactly one driver.
        search.setQuery("marta", false)
        waitUntil("the search") { list.adapter.count == 1 }
        assertEquals(listOf("Marta Ibarra"), names(list))
        // Clearing the query must bring back all three rows.
        search.setQuery("", false)
        waitUntil("all drivers") { list.adapter.count == 3 }

        // Kept only to be compared by identity: any newly assigned list counts as a fetch, even
        // one with equal contents.
        val before = app.driversList
        // Only create is called. No startCommand is sent, so whatever fetching the test waits for
        // has to come from the service's creation alone.
        Robolectric.buildService(DriversUpdateService::class.java).create()
        waitUntil("the first fetch") { app.driversList !== before }
        // Changes a surname on the server after the first fetch, so the new name can reach the
        // list only through a later fetch.
        serverItem("drivers", 302).addProperty("ln", "Ibarra Cruz")
        // Each poll moves the main looper clock forward by 61 seconds, so main-looper work
        // scheduled up to a minute ahead becomes due before the rows are read again.
        waitUntil("the refresh") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); "Marta Ibarra Cruz" in names(list) }
    }

    @Test
    fun assigningAVehicleToADriverSetsItOnTheServerAndInTheList() {
        val (_, list) = driversTab()
        // Tapping the row's assign button opens a dialog that lists the assets.
        row(list, "Jorge").findViewById<View>(R.id.btnAssignDriver).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val assets = sheet.findViewById<ListView>(R.id.lstSelectAsset)
        // Finds the asset by its description in the adapter, because its position depends on the
        // server's data.
        val van = (0 until assets.adapter.count).first { (assets.adapter.getItem(it) as AssetModel).description == "Van 3" }
        shadowOf(assets).performItemClick(van)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The row shows the assigned vehicle's description in txtExtra once the assignment is
        // done. Only after that is the server's asset record checked for the driver id.
        waitUntil("the assignment") { row(list, "Jorge").findViewById<TextView>(R.id.txtExtra).text == "Van 3" }
        assertEquals(303L, serverItem("assets", 2002)["drv"].asLong)
        // A driver with no vehicle shows the available string in the same field.
        assertEquals(app.getString(R.string.available), row(list, "Marta").findViewById<TextView>(R.id.txtExtra).text.toString())
    }

    /**
     * Robolectric records the intent that MainActivity starts instead of launching it. The profile
     * is therefore built from that same intent, so whatever extras the row click put in it reach
     * DriverActivity.
     */
    private fun carlosProfile(): DriverActivity {
        val (main, list) = driversTab()
        row(list, "Carlos").performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(DriverActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(DriverActivity::class.java, intent).setup().get()
    }

    @Test
    fun driverProfileSavesTheDataShowsVehicleAndTripsAndRemovesTheVehicle() {
        val profile = carlosProfile()
        assertEquals("Carlos", profile.findViewById<TextView>(R.id.edtFirstName).text.toString())
        assertEquals("Truck 12", profile.findViewById<TextView>(R.id.txtVehicle).text.toString())
        // The vehicle status arrives later than the vehicle name, so it is awaited rather than
        // asserted at once.
        waitUntil("the status") { profile.findViewById<TextView>(R.id.txtVehicleStatus).text == "Available" }
        // Three trips must appear, and the button that opens all trips must be visible.
        waitUntil("the trips") { profile.findViewById<android.view.ViewGroup>(R.id.lastTripsLayout).childCount == 3 }
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.btnViewAllTrips).visibility)

        profile.findViewById<TextView>(R.id.edtMobile).text = "+525599990000"
        profile.findViewById<View>(R.id.btnSaveDriver).performClick()
        // The save is judged complete by its toast text. The server field is checked only after
        // that.
        waitUntil("the save") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.driver_profile_saved) }
        assertEquals("+525599990000", serverItem("drivers", 301)["m"].asString)

        profile.findViewById<View>(R.id.btnRemoveVehicle).performClick()
        // Removing the vehicle sets RESULT_OK on the profile. That is the signal that the server's
        // asset has lost its driver.
        waitUntil("the removal") { shadowOf(profile).resultCode == Activity.RESULT_OK }
        assertTrue(serverItem("assets", 2001)["drv"].isJsonNull)
        assertEquals(app.getString(R.string.available), profile.findViewById<TextView>(R.id.txtVehicle).text.toString())

        // The first trip row must open TripProfileActivity.
        profile.findViewById<android.view.ViewGroup>(R.id.lastTripsLayout).getChildAt(0).performClick()
        assertEquals(TripProfileActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
    }

    @Test
    fun driverProfileWithoutFirstNameIsNotSaved() {
        val profile = carlosProfile()
        val firstName = profile.findViewById<TextView>(R.id.edtFirstName)
        // A lone space must still fail the required-field check, so whitespace does not count as a
        // first name.
        firstName.text = " "
        profile.findViewById<View>(R.id.btnSaveDriver).performClick()
        assertEquals(app.getString(R.string.required_field), firstName.error.toString())
        // Checked straight after the click: the server must still hold the old first name.
        assertEquals("Carlos", serverItem("drivers", 301)["fn"].asString)
    }

    @Test
    fun driverPhotoIsUploaded() {
        val profile = carlosProfile()
        // The permission is granted before the tap, so the tap is expected to start the picker for
        // result at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        profile.findViewById<View>(R.id.imgDriverPhoto).performClick()
        val request = shadowOf(profile).nextStartedActivityForResult
        val file = File.createTempFile("photo", ".jpg")
        // Writes a real 40×40 JPEG, so the upload has an image file to read.
        file.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Returns the picker's result with the file's Uri, as a gallery would.
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        waitUntil("the upload") { profile.driver.pictureId != null }
        // The picture id that the profile received must be the one stored on the server record.
        assertEquals(profile.driver.pictureId, serverItem("drivers", 301)["p"].asString)
    }
}
