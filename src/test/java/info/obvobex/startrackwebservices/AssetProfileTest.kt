/*
 * Robolectric tests that drive the asset profile screen against the test server that AppTest
 * provides. Each test logs in and opens AssetProfileActivity with an asset taken from
 * app.currentVehiclesData. It waits with waitUntil for the Info tab to show live data, then works
 * the screen's popups, dialogs and pickers. It checks both the views and the server's own JSON
 * record of the asset. Dialogs and popups are reached through Robolectric shadows, so the helpers
 * find their views by walking the whole view tree instead of by a known parent.
 */
package info.obvobex.startrackwebservices

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.commands.CommandListActivity
import info.obvobex.startrackwebservices.commands.CommandListViewModel
import info.obvobex.startrackwebservices.fragments.AssetInfoFragment
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AssetProfileTest : AppTest() {

    /**
     * Advances the main looper's clock by one second, which runs every posted or delayed task that
     * falls due within that time. Tests call it where the screen updates itself through posted
     * work rather than at once.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** The profile as the Assets tab opens it, with the asset of that id. */
    private fun openProfile(id: Long): AssetProfileActivity {
        // The login has to happen before the lookup in app.currentVehiclesData, and the asset goes
        // in the "asset" extra. A missing id puts null in that extra.
        logIn()
        val intent = Intent(app, AssetProfileActivity::class.java).putExtra("asset", app.currentVehiclesData[id])
        // setup() takes the activity through create, start and resume to visible, so its fragments
        // are attached by the time infoTab searches for them.
        return Robolectric.buildActivity(AssetProfileActivity::class.java, intent).setup().get()
    }

    /** The Info tab, once the live status has been shown. */
    private fun infoTab(profile: AssetProfileActivity): AssetInfoFragment {
        // Takes the first AssetInfoFragment among the attached fragments; first() throws if none
        // is attached.
        val info = profile.supportFragmentManager.fragments.filterIsInstance<AssetInfoFragment>().first()
        // The wait needs both a status and an odometer already formatted with its unit, so later
        // reads of either field see the values from the live status.
        waitUntil("the status") { text(info, R.id.txtVehicleStatus).isNotEmpty() && text(info, R.id.txtOdometer).endsWith("km") }
        return info
    }

    private fun text(info: AssetInfoFragment, id: Int) = info.requireView().findViewById<TextView>(id).text.toString()

    /**
     * Returns the live JSON object held by the server for this client, not a copy. Tests can
     * therefore read the server's state after a change or edit the record in place; first() throws
     * if no asset has the id.
     */
    private fun serverAsset(id: Long): JsonObject =
        server.client("demo").getAsJsonArray("assets").map { it.asJsonObject }.first { it["id"].asLong == id }

    private fun latestDialog() = ShadowDialog.getLatestDialog()

    /**
     * Looks for the standard android.R.id.list first and falls back to the first ListView anywhere
     * in the latest dialog's window.
     */
    private fun dialogList(): ListView = latestDialog().findViewById<ListView>(android.R.id.list)
        ?: allViews(latestDialog().window!!.decorView).filterIsInstance<ListView>().first()

    /**
     * Pre-order walk: a view comes before its descendants, and a leaf yields a one-element list.
     */
    private fun allViews(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

    private fun clickRow(list: ListView, label: String) {
        // Makes the shadow list build its rows so that performItemClick has a view at the chosen
        // position.
        shadowOf(list).populateItems()
        // Builds each row afresh from the adapter and picks the first one with a TextView that
        // contains label as a substring. With no match, first() throws, which fails the test.
        val position = (0 until list.adapter.count).first { i ->
            allViews(list.adapter.getView(i, null, list)).any { it is TextView && it.text.toString().contains(label) }
        }
        shadowOf(list).performItemClick(position)
    }

    /**
     * Searches the whole window for Material's snackbar text view and gives null when no snackbar
     * is shown.
     */
    private fun snackbarText(profile: AssetProfileActivity): String? = allViews(profile.window.decorView)
        .firstOrNull { it.id == com.google.android.material.R.id.snackbar_text }?.let { (it as TextView).text.toString() }


    @Test
    fun opensFromTheAssetsTabWithNameStateTabsAndAlertsBadge() {
        logIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<ListView>(R.id.assetsListView)
        // The fleet loads asynchronously, so nothing can be clicked until the adapter has rows.
        waitUntil("the fleet list") { (list.adapter?.count ?: 0) > 0 }
        shadowOf(list).populateItems()
        // The row is found by its AssetModel description rather than a fixed position, so the test
        // does not depend on the list's order.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as info.obvobex.startrackwebservices.models.AssetModel).description == "Truck 12" }
        shadowOf(list).performItemClick(position)
        // The intent that the list click started is replayed into a real AssetProfileActivity, so
        // the profile is built from the extras the Assets tab actually sends.
        val profile = Robolectric.buildActivity(AssetProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        assertEquals("Truck 12", profile.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title)
        assertEquals("Position", profile.findViewById<TextView>(R.id.txtAssetState).text.toString())
        val tabs = profile.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Info", "Trips", "Stops"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // The alerts badge counts this asset's alerts and opens them.
        app.currentAlertList = app.api.getAlertsList(app, true)
        // updateAlerts reads the app.currentAlertList just assigned; idle() lets the posted badge
        // update run before it is read.
        profile.updateAlerts()
        idle()
        // The badge is the custom action view of the alerts menu item, so its count and button are
        // found inside that view.
        val badge = profile.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu
            .findItem(R.id.viewAlertsMenuButton).actionView!!
        // Truck 12 has two of the seed's alerts.
        assertEquals("2", badge.findViewById<TextView>(R.id.txtAssetsAlerts).text.toString())
        badge.findViewById<View>(R.id.btnAssetAlerts).performClick()
        // The badge's button has to start AlertsListActivity; only the class is checked, not the
        // extras.
        assertEquals(AlertsListActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
    }

    @Test
    fun infoTabShowsTheLiveStatusDriverMetersInsuranceAndLastCommands() {
        val info = infoTab(openProfile(2001))
        assertEquals("Available", text(info, R.id.txtVehicleStatus))
        assertEquals("Carlos Vega", text(info, R.id.txtDriverName))
        // Expected strings use the same format resources as the screen, so number formatting is
        // compared as the app produces it, not as hard-coded text.
        assertEquals(app.getString(R.string.km_value_assetprofile, 48250.5), text(info, R.id.txtOdometer))
        assertEquals(app.getString(R.string.hours_value_assetprofile, 1500.0), text(info, R.id.txtHourmeter))
        // The stored date is in yyyy-MM-dd form, and the field shows it in the default locale's
        // medium date style, so the expectation is formatted the same way.
        val insurance = SimpleDateFormat("yyyy-MM-dd").parse("2026-11-30")
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(insurance), text(info, R.id.txtInsuranceExpiration))
        val commands = info.requireView().findViewById<ViewGroup>(R.id.lytLastCommands)
        // The last commands load separately from the status, so they need their own wait.
        waitUntil("the last commands") { commands.childCount > 0 }
        assertEquals("Request the position",
            commands.getChildAt(0).findViewById<TextView>(R.id.txtCommandDescription).text.toString())
    }

    @Test
    fun driverMenuChangesAndRemovesTheDriver() {
        val profile = openProfile(2002)
        val info = infoTab(profile)
        // Opens the driver popup from its button and calls the popup's item listener directly with
        // the requested item.
        fun menuItem(id: Int) {
            info.requireView().findViewById<View>(R.id.btnDriverMenu).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
        }
        menuItem(R.id.action_change_driver)
        // The driver list dialog only counts as ready once one of its ListViews has rows; each
        // call in the chain may return null while the dialog is still loading.
        waitUntil("the drivers") { (latestDialog()?.window?.decorView?.let { allViews(it) }?.filterIsInstance<ListView>()?.firstOrNull()?.adapter?.count ?: 0) > 0 }
        clickRow(allViews(latestDialog().window!!.decorView).filterIsInstance<ListView>().first(), "Salinas")
        // After the row is chosen, the server's "drv" must be non-null and equal the id of the
        // clicked driver (303 in this data).
        waitUntil("the new driver") { serverAsset(2002)["drv"].let { !it.isJsonNull && it.asLong == 303L } }
        waitUntil("the driver shown") { text(info, R.id.txtDriverName).contains("Salinas") }

        menuItem(R.id.action_remove_driver)
        // Removing the driver stores JSON null in "drv", not a missing field, so isJsonNull is the
        // test.
        waitUntil("the driver removed") { serverAsset(2002)["drv"].isJsonNull }
        // With no driver, the field shows the no_driver text instead of being left blank.
        waitUntil("no driver shown") { text(info, R.id.txtDriverName) == app.getString(R.string.no_driver_assetprofile) }
    }

    @Test
    fun vehicleStatusIsChosenFromTheServerList() {
        val info = infoTab(openProfile(2002))
        // Tapping the status text itself opens the list of statuses fetched from the server.
        info.requireView().findViewById<View>(R.id.txtVehicleStatus).performClick()
        waitUntil("the statuses") { latestDialog()?.window?.decorView?.let { allViews(it) }?.any { it is ListView } == true }
        clickRow(allViews(latestDialog().window!!.decorView).filterIsInstance<ListView>().first(), "Out of service")
        // The server's "vst" must hold the id of the status that was picked by name.
        waitUntil("the status kept") { serverAsset(2002)["vst"].asLong == 3L }
        waitUntil("the status shown") { text(info, R.id.txtVehicleStatus) == "Out of service" }
    }

    @Test
    fun odometerIsUpdatedAndABadValueShowsTheWarning() {
        val profile = openProfile(2002)
        val info = infoTab(profile)
        // Each entry reopens the odometer dialog. The positive button stays disabled while the
        // field is empty and becomes enabled as soon as any text is typed.
        fun enter(value: String) {
            info.requireView().findViewById<View>(R.id.txtOdometer).performClick()
            // The dialog is shown through posted work, so the looper is drained before
            // latestDialog() is read.
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = latestDialog() as AlertDialog
            assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
            allViews(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(value)
            assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // "-5" gets past the dialog's empty-field check but is refused later. A snackbar warning
        // appears and the server keeps its earlier reading of 91020.
        enter("-5")
        waitUntil("the warning") { snackbarText(profile) == app.getString(R.string.odometer_not_updated_assetprofile) }
        assertEquals(91020.0, serverAsset(2002)["vo"].asDouble, 0.0)

        // A valid reading replaces the server value and the shown odometer, which uses the same km
        // format.
        enter("91500")
        waitUntil("the odometer kept") { serverAsset(2002)["vo"].asDouble == 91500.0 }
        waitUntil("the odometer shown") { text(info, R.id.txtOdometer) == app.getString(R.string.km_value_assetprofile, 91500.0) }
    }

    @Test
    fun insuranceExpirationIsChangedFromTheDatePicker() {
        val info = infoTab(openProfile(2002))
        info.requireView().findViewById<View>(R.id.txtInsuranceExpiration).performClick()
        val picker = latestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so month 0 is January and the server receives 01 in
        // the month position of its yyyy-MM-dd string.
        picker.updateDate(2027, 0, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the date kept") { serverAsset(2002)["insurance_expiration"]?.asString == "2027-01-15" }
        val expected = DateFormat.getDateInstance(DateFormat.MEDIUM).format(SimpleDateFormat("yyyy-MM-dd").parse("2027-01-15"))
        waitUntil("the date shown") { text(info, R.id.txtInsuranceExpiration) == expected }
    }

    @Test
    fun speedLimitCommandChecksItsBoundsAndIsSent() {
        val profile = openProfile(2002)
        // The command button is used only after the Info tab has its status, so the profile has
        // finished loading first.
        infoTab(profile)
        profile.findViewById<View>(R.id.fabAssetCommands).performClick()
        val commandsDialog = latestDialog()
        val list = commandsDialog.findViewById<ListView>(R.id.lstDialog)
        waitUntil("the commands") { (list.adapter?.count ?: 0) > 0 }
        clickRow(list, "Set the speed limit")
        // The limits dialog is recognised as a different dialog from the command list that
        // contains the edtExceeds field.
        waitUntil("the limits dialog") { latestDialog() !== commandsDialog && latestDialog().findViewById<EditText>(R.id.edtExceeds) != null }
        val limits = latestDialog() as AlertDialog
        val exceeds = limits.findViewById<EditText>(R.id.edtExceeds)!!
        // The field starts with the asset's current limit as the server gives it.
        assertEquals("80", exceeds.text.toString())

        // 200 lies outside the 20–120 kmph range given in the message. The toast names that range
        // and the dialog stays open, so the user can correct the value.
        exceeds.setText("200")
        limits.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(String.format(app.getString(R.string.value_not_valid), "kmph", 20L, 120L), ShadowToast.getTextOfLatestToast())
        assertTrue(limits.isShowing)
        // An emptied field is refused the same way.
        ShadowToast.reset()
        exceeds.setText("")
        // An empty field is checked against the same range rather than being sent.
        limits.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(String.format(app.getString(R.string.value_not_valid), "kmph", 20L, 120L), ShadowToast.getTextOfLatestToast())
        assertTrue(limits.isShowing)

        exceeds.setText("100")
        // 100 is within 20–120, so it is sent and recorded as the first SetSpeedLimit parameter
        // for asset 2002.
        limits.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val kmph = { server.client("demo").getAsJsonObject("commandParams").getAsJsonObject("2002")
            .getAsJsonArray("SetSpeedLimit")[0].asJsonObject["value"].asLong }
        waitUntil("the command sent") { kmph() == 100L }
        waitUntil("the success toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.command_success) }
    }

    @Test
    fun requestPositionIsConfirmedSentAndRefreshesTheFleet() {
        val profile = openProfile(2002)
        infoTab(profile)
        // Creating the fleet service registers it with the app, so the fleet refresh that follows
        // the command has a service to run through.
        Robolectric.buildService(info.obvobex.startrackwebservices.services.FSUpdateService::class.java).create()
        profile.findViewById<View>(R.id.fabAssetCommands).performClick()
        val list = latestDialog().findViewById<ListView>(R.id.lstDialog)
        waitUntil("the commands") { (list.adapter?.count ?: 0) > 0 }
        clickRow(list, "Request the position")
        val confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        // Selecting a command asks for confirmation first, with the command's name in the message.
        assertEquals(app.getString(R.string.commandConfirmation, "Request the position"), shadowOf(confirm).message.toString())
        // The server copy is renamed before confirming, so a changed description in
        // currentVehiclesData can only come from a fleet fetch made after the command. The finally
        // block restores the name for the other tests.
        serverAsset(2002).addProperty("desc", "Van 3 (moved)")
        try {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil("the command queued") {
                server.client("demo").getAsJsonArray("commandHistory").map { it.asJsonObject }
                    .any { it["vehId"].asLong == 2002L && it["d"].asString == "Request the position" }
            }
            waitUntil("the fleet refreshed") { app.currentVehiclesData[2002L]?.description == "Van 3 (moved)" }
        } finally {
            serverAsset(2002).addProperty("desc", "Van 3")
        }
    }

    @Test
    fun allCommandsOpensTheCommandHistory() {
        val info = infoTab(openProfile(2001))
        info.requireView().findViewById<View>(R.id.btnAllCommands).performClick()
        // The button starts the history screen from the fragment's activity, so that activity's
        // shadow holds the intent.
        val started = shadowOf(info.requireActivity()).nextStartedActivity
        val history = Robolectric.buildActivity(CommandListActivity::class.java, started).setup().get()
        // ViewModelProvider returns the instance already kept in the activity's store for this
        // class, so the test reads the same state the screen shows.
        val model = ViewModelProvider(history, ViewModelFactory.getInstance(history.application))[CommandListViewModel::class.java]
        waitUntil("the history") { model.state.value is CommandListViewModel.CommandsListState.Success }
        val items = (model.state.value as CommandListViewModel.CommandsListState.Success).data
        // containsAll allows other commands in the history; only these three must be present.
        assertTrue(items.map { it.description }.containsAll(listOf("Request the position", "Set the speed limit", "Block the ignition")))
    }

    @Test
    fun photoOptionsRemoveThePhotoAndPickOneToUpload() {
        val profile = openProfile(2003)
        // Read permission is granted before choosing from the gallery, so that option does not
        // stop at a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val photo = profile.findViewById<android.widget.ImageView>(R.id.imgAsset)
        // The photo only becomes tappable once its options are set up. idle() runs inside the wait
        // so that posted loading can finish.
        waitUntil("the photo's options") { idle(); shadowOf(photo).onClickListener != null }
        // The current listener is kept so that a later wait can tell when the uploaded photo has
        // replaced it.
        val withoutPhoto = shadowOf(photo).onClickListener
        photo.performClick()
        val options = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        val labels = (0 until options.listView.adapter.count).map { options.listView.adapter.getItem(it).toString() }
        assertTrue(labels.containsAll(listOf("Take a photo", "Choose from the gallery")))
        // Choosing the gallery starts a chooser for a result instead of opening a picker directly.
        shadowOf(options).clickOnItem(labels.indexOf("Choose from the gallery"))
        val chooser = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // A real 40×40 JPEG is written to a temp file, so the result URI points to an image the
        // upload can decode.
        val file = java.io.File.createTempFile("photo", ".jpg")
        file.outputStream().use {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result is sent for the chooser's own intent, so it reaches the request that started
        // it.
        shadowOf(profile).receiveResult(chooser.intent, android.app.Activity.RESULT_OK,
            Intent().setData(android.net.Uri.fromFile(file)))
        // The upload counts as done once the server's "p" for the asset is a non-empty string; a
        // missing field reads as empty.
        waitUntil("the upload") { serverAsset(2003)["p"]?.asString.orEmpty().isNotEmpty() }
        /** Taps the photo and "View" in its options, which opens the photo full size. */
        fun viewPhoto(screen: AssetProfileActivity, shown: android.widget.ImageView) {
            shown.performClick()
            shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
            val full = shadowOf(screen).nextStartedActivity
            assertEquals(ImageActivity::class.java.name, full.component!!.className)
            assertEquals(serverAsset(2003)["p"].asString, full.getStringExtra("photo_id"))
        }
        // The photo shown now opens the new picture.
        waitUntil("the new photo's options") { idle(); shadowOf(photo).onClickListener !== withoutPhoto }
        viewPhoto(profile, photo)

        // Opened again, the profile shows the kept photo, which opens full size.
        val again = openProfile(2003)
        val shown = again.findViewById<android.widget.ImageView>(R.id.imgAsset)
        waitUntil("the photo loaded") { idle(); shadowOf(shown).onClickListener != null }
        viewPhoto(again, shown)
    }

    @Test
    fun eventsTimelineListsTheAssetsEventsWhenHosted() {
        logIn()
        // The events fragment is hosted alone in a plain FragmentActivity, without the profile
        // screen around it.
        val host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        val asset = app.currentVehiclesData[2001L]!!
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, info.obvobex.startrackwebservices.assetprofile.AssetEventListFragment.newInstance(asset)).commitNow()
        // The view model is looked up in the host activity's store under the key "events_2001"
        // with the profile's factory, and the assertions read the instance kept under that key.
        val model = ViewModelProvider(host, info.obvobex.startrackwebservices.assetprofile.AssetProfileViewModelFactory(app, asset))
            .get("events_2001", info.obvobex.startrackwebservices.assetprofile.AssetProfileViewModel::class.java)
        waitUntil("the events") { (model.uiState.value?.events?.size ?: 0) > 0 }
        val trips = server.client("demo").getAsJsonArray("trips").map { it.asJsonObject }.filter { it["vid"].asLong == 2001L }
        // The expected count is one event per point across asset 2001's trips plus two more. For
        // example, trips with 3 and 5 points would give 10 events.
        assertEquals(trips.sumOf { it.getAsJsonArray("points").size() } + 2, model.uiState.value!!.events.size)
        waitUntil("the custom reasons") { model.uiState.value!!.customEventReasons.size == 2 }
    }
}
