/*
 * Drives the main screen's settings tab under Robolectric against the seeded server that AppTest
 * starts, and checks each setting through the data the server stores or through the app's own
 * state. Every test begins in openSettingsTab, which logs in, builds MainActivity and selects the
 * tab at index 4. A screen that a click starts is then built from the intent it recorded, through
 * opened. Background requests are awaited with waitUntil, which also idles the main looper. The
 * companion keeps a second server, other, for the whole class, so a server change can be checked
 * against the data of both servers.
 */
package info.obvobex.startrackwebservices

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import info.obvobex.lib.jobs.JobsActivity
import info.obvobex.startrackwebservices.createticket.SelectAssetsFragment
import info.obvobex.startrackwebservices.message.MessageActivity
import info.obvobex.startrackwebservices.models.Server
import java.io.File
import standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {

    /**
     * Reassigned whenever openSettingsTab runs again, as in the server-change test; main reads it
     * on every access, so the helpers always act on the newest activity.
     */
    private lateinit var mainScreen: ActivityController<MainActivity>
    private val main get() = mainScreen.get()

    @Before
    fun openSettingsTab() {
        logIn()
        mainScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Index 4 is the fifth tab; the !! fails the test if the bar has fewer tabs.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(4)!!.select()
        // Runs the queued main-thread work so the selected tab's views exist before a test looks
        // them up.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Searches main's whole view tree and fails with an exception if the id is not on screen.
     */
    private fun click(id: Int) = main.findViewById<View>(id).performClick()

    /** Opens the screen that the last click started, as Android would. */
    private fun <T : Activity> opened(type: Class<T>): T {
        // nextStartedActivity takes the intent off Robolectric's queue, so each started screen is
        // consumed once.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        // Building the activity with the recorded intent gives it the same extras Android would;
        // setup() runs it through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Reads the server's live stored users for client "demo", so it reflects writes the app made;
     * first throws if no user has that id.
     */
    private fun user(id: Int) = server.client("demo").getAsJsonArray("users")
        .map { it.asJsonObject }.first { it.get("id").asInt == id }

    private fun pictureUri(): Uri {
        val file = File.createTempFile("photo", ".png")
        // A real 40x30 PNG is written so the app has actual image bytes to read from the returned
        // file Uri.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun sendNewPhoto() {
        click(R.id.settings_change_photo)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(pictureUri()))
        // The upload runs in the background, so success is judged by the toast text, with
        // waitUntil's 20 s limit.
        waitUntil("the photo update") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.settings_photo_updated) }
    }

    @Test
    fun settingsShowTheUserAndSendANewPhoto() {
        assertEquals("Ana Morales", main.findViewById<TextView>(R.id.settings_user_name).text.toString())
        // Precondition: the seeded user has no picture yet, so the later has() proves that the
        // upload reached the server.
        assertFalse(user(1001).has("pictureId"))

        sendNewPhoto()
        assertTrue(user(1001).has("pictureId"))
    }

    @Test
    fun afterAServerChangeTheSettingsCallTheNewServer() {
        // Whatever the first server holds now (null if the field is absent) must be the same after
        // the upload, which proves that the upload skipped that server.
        val onFirst = user(1001).get("pictureId")
        // Another server chosen on the login screen and logged in there, then the main screen again.
        app.setCurrentServer(Server("Other", other.hostAndPort()))
        // Logs in again against the newly current server and builds a fresh MainActivity, which
        // replaces mainScreen.
        openSettingsTab()

        sendNewPhoto()
        // other starts from the same seed file, and its first stored user is the one expected to
        // get the picture.
        assertTrue(other.client("demo").getAsJsonArray("users")[0].asJsonObject.has("pictureId"))
        assertEquals(onFirst, user(1001).get("pictureId"))
    }

    @Test
    fun mapTypeAndTrafficAreChosenInSettings() {
        click(R.id.settings_map_type)
        // The cast fails if the latest dialog is not an appcompat AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicks the second list entry, which the next assertions expect to be the satellite type.
        shadowOf(dialog.listView).performItemClick(1)

        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, app.getMapType())
        assertEquals(app.getString(R.string.settings_map_type_satellite),
            main.findViewById<TextView>(R.id.settings_map_type_value).text.toString())
        val traffic = main.findViewById<SwitchCompat>(R.id.settings_traffic)
        // Flipping the switch works from either stored start value; its change must reach
        // app.trafficEnabled at once, because the check follows without idling.
        traffic.isChecked = !traffic.isChecked
        assertEquals(traffic.isChecked, app.trafficEnabled)
    }

    @Test
    fun logOutForgetsTheSessionAndOpensTheLoginScreen() {
        click(R.id.settings_logout)

        // After logout the next started screen must be LoginActivity and main must be finishing,
        // with no credentials or preferences left.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        assertFalse(app.credentialsRepo.validCredentials())
        assertNull(app.preferences)
        assertNull(app.api.fsUpdate())
    }

    @Test
    fun textMessageGoesToTheChosenCellphoneAndIsRefusedWithoutText() {
        click(R.id.settings_messages)
        val screen = opened(MessageActivity::class.java)
        // The add button loads the contacts; idling runs its main-thread work.
        screen.findViewById<ImageButton>(R.id.message_contact_add).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val contacts = screen.findViewById<RecyclerView>(R.id.contacts_list)
        // More than one contact is needed because the row at position 1 is ticked next.
        waitUntil("the contacts") { (contacts.adapter?.itemCount ?: 0) > 1 }
        // Laid out by hand (1000x2000 px) so that view holders exist; otherwise
        // findViewHolderForAdapterPosition gives null.
        contacts.measure(0, 0); contacts.layout(0, 0, 1000, 2000)
        contacts.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<CheckBox>(R.id.contact_check).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()

        // A send with no text must be refused with the toast; the later size()==1 check also shows
        // that the refused send stored nothing.
        screen.findViewById<ImageButton>(R.id.message_send).performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.message_send_validation_error) }
        screen.findViewById<EditText>(R.id.message_input).setText("Back at 5")
        screen.findViewById<ImageButton>(R.id.message_send).performClick()

        // has() comes first because "smsMessages" is absent until the first message arrives, and
        // getAsJsonArray would give null.
        waitUntil("the message") { server.client("demo").has("smsMessages") && server.client("demo").getAsJsonArray("smsMessages").size() == 1 }
        assertEquals("Back at 5", server.client("demo").getAsJsonArray("smsMessages")[0].asJsonObject.get("message").asString)
        waitUntil("the screen to close") { screen.isFinishing }
    }

    /**
     * Empty list while the server has no "tickets" array yet.
     */
    private fun tickets() = server.client("demo").getAsJsonArray("tickets")?.map { it.asJsonObject } ?: emptyList()

    @Test
    fun systemProblemReportSendsATicketWithoutAsset() {
        click(R.id.settings_report_problem)
        val screen = opened(ReportProblemActivity::class.java)
        screen.findViewById<EditText>(R.id.edtTicketComment).setText("The map is blank")
        screen.findViewById<View>(R.id.button1).performClick()

        waitUntil("the ticket") { tickets().any { it.get("text").asString == "The map is blank" } }
        val ticket = tickets().first { it.get("text").asString == "The map is blank" }
        // A system report names no asset, so the stored ticket's vehicle_id is JSON null.
        assertTrue(ticket.get("vehicle_id").isJsonNull)
        waitUntil("the screen to close") { screen.isFinishing }
    }

    @Test
    fun assetsProblemReportSendsOneTicketPerChosenAsset() {
        click(R.id.settings_report_assets_problem)
        val screen = opened(info.obvobex.startrackwebservices.createticket.ReportProblemActivity::class.java)
        // Sending with an empty comment sets an error on the comment field instead of sending.
        screen.findViewById<Button>(R.id.ticket_send).performClick()
        assertEquals(app.getString(R.string.ticket_comment_required),
            screen.findViewById<EditText>(R.id.ticket_comment).error?.toString())

        screen.findViewById<Button>(R.id.ticket_select_assets).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The cast fails if no fragment has the tag "select_assets".
        val picker = screen.supportFragmentManager.findFragmentByTag("select_assets") as SelectAssetsFragment
        val list = picker.requireView().findViewById<RecyclerView>(R.id.assets_recyclerview)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Rows 0 and 1 pick two assets; the toolbar's next action then hands them back, and the
        // screen shows one chip per asset.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        picker.requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu
            .performIdentifierAction(R.id.action_next, 0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, screen.findViewById<ChipGroup>(R.id.ticket_assets).childCount)

        screen.findViewById<EditText>(R.id.ticket_comment).setText("GPS stuck")
        screen.findViewById<Button>(R.id.ticket_send).performClick()
        // One ticket per chosen asset: two stored tickets with the same text.
        waitUntil("the tickets") { tickets().count { it.get("text").asString == "GPS stuck" } == 2 }
        waitUntil("the screen to close") { screen.isFinishing }
    }

    @Test
    fun jobsOpenOnTodayWithTheirTabs() {
        click(R.id.settings_jobs)
        val jobs = opened(JobsActivity::class.java)
        assertTrue(jobs.findViewById<TabLayout>(R.id.tabs).tabCount >= 4)
        // The pager's current page must equal the Today tab's value.
        assertEquals(JobsActivity.JobsTab.Today.value, jobs.findViewById<ViewPager>(R.id.viewPager).currentItem)
    }

    /** The tracker app's logout broadcast opens the login screen. */
    private fun trackerAppLogsOut() {
        // A broadcast sent with a receiver permission goes only to receivers that hold it, so the
        // app is granted LOGOUT first.
        shadowOf(app).grantPermissions(LOGOUT)
        app.sendBroadcast(Intent(LOGOUT), LOGOUT)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(app.credentialsRepo.validCredentials())
        // Read from the application's shadow because the login screen is started from the app
        // context, not from an activity.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun trackerAppLogsOutWhileTheMainScreenIsShown() = trackerAppLogsOut()

    @Test
    fun trackerAppLogsOutWhileTheJobsAreShown() {
        click(R.id.settings_jobs)
        opened(JobsActivity::class.java)
        // Pausing main puts it in the state of being under the jobs screen, so logout is checked
        // while main is not resumed.
        mainScreen.pause() // under the jobs screen
        trackerAppLogsOut()
    }

    companion object {
        /**
         * Serves both as the broadcast action and as the permission that receivers need.
         */
        const val LOGOUT = "com.stsa.info.androidtracker.permission.LOGOUT"

        /** A second server, for a server change. */
        lateinit var other: StandInServer

        @BeforeClass
        @JvmStatic
        fun startOtherServer() {
            // Same seed file as AppTest's server, found through the repo.root property or "../.."
            // from the working directory, so both servers start with the same data.
            other = StandInServer.start(File(System.getProperty("repo.root", "../.."), "stubs/server/seed.json"))
        }

        @AfterClass
        @JvmStatic
        fun stopOtherServer() = other.shutdown()
    }
}
