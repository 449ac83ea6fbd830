/*
 * Drives the alerts tab and its screens in Robolectric against the server data that AppTest
 * provides, checking each step from the server's alert list to the views. Each test logs in and
 * opens the Alerts tab through alertsTab, which returns a lookup for the tab's current view
 * because the fragment's view can be replaced. rows lays the recycler out on a tall screen so that
 * every row exists as a child. Refreshes are driven by idling the main looper past a minute, and
 * the server's alerts are read or changed directly through server.client.
 */
package info.obvobex.startrackwebservices

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import info.obvobex.startrackwebservices.fragments.AlertsFragment
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.services.AlertsUpdateService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

@RunWith(RobolectricTestRunner::class)
class AlertsTest : AppTest() {

    private fun alertsTab(): Pair<MainActivity, () -> View?> {
        logIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Alerts" }.select()
        val view = { main.supportFragmentManager.fragments.filterIsInstance<AlertsFragment>().firstOrNull()?.view }
        // Returns only once the recycler holds at least one row.
        waitUntil("the alerts") { (view()?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0) > 0 }
        return main to view
    }

    /** The rows the recycler shows, laid out on a tall screen. */
    private fun rows(tab: View): List<View> {
        val list = tab.findViewById<RecyclerView>(R.id.recyclerView)
        // EXACTLY specs at 1080 x 20000 px make the recycler create every row that fits, not just
        // one phone screen's worth.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Reads the server's own data, so a deletion is checked where it has to land.
     */
    private fun serverAlertIds(): List<Long> = server.client("demo").getAsJsonArray("alerts").map { it.asJsonObject["id"].asLong }

    /** The last row showing the text: an alert's own row comes after the group rows. */
    private fun rowWith(tab: View, text: String): View = rows(tab).last { text in texts(it) }

    @Test
    fun alertsTabShowsTheServerAlertsAndRefreshesEveryMinute() {
        val (_, tab) = alertsTab()
        assertTrue("Low battery (18%)" in rows(tab()!!).flatMap { texts(it) })
        assertEquals(View.GONE, tab()!!.findViewById<View>(R.id.txtNoAlerts).visibility)

        // The low-battery row must go after the next refresh; idling 61 s covers one 60 s period.
        app.api.deleteAlert(4)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitUntil("the refresh") { "Low battery (18%)" !in rows(tab()!!).flatMap { texts(it) } }
    }

    @Test
    fun alertsTabShowsTheNoAlertsStateWhenNoneAreLeft() {
        val (_, tab) = alertsTab()
        val alerts = server.client("demo").getAsJsonArray("alerts")
        // The deep copy lets the finally block restore the server's list even when an assertion
        // fails.
        val saved = alerts.deepCopy()
        try {
            // The live array is emptied in place, so the next poll finds no alerts.
            while (alerts.size() > 0) alerts.remove(0)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
            waitUntil("the no-alerts state") { tab()!!.findViewById<View>(R.id.txtNoAlerts).visibility == View.VISIBLE }
            assertEquals(0, tab()!!.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        } finally {
            alerts.addAll(saved)
        }
    }

    @Test
    fun moreOfAnAssetListsItsAlertsSearchesAndDeletesTheSelected() {
        val (main, tab) = alertsTab()
        // The Truck 12 row opens AlertsListActivity, which must list only that asset's alerts, ids
        // 1 and 3.
        rows(tab()!!).first { "Truck 12" in texts(it) }.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AlertsListActivity::class.java.name, intent.component!!.className)

        val screen = Robolectric.buildActivity(AlertsListActivity::class.java, intent).setup().get()
        val sticky = screen.findViewById<StickyListHeadersListView>(R.id.stickyListHeadersListView)
        val adapter = sticky.adapter
        // Sorted so the check doesn't depend on display order.
        assertEquals(listOf(1L, 3L), (0 until adapter.count).map { (adapter.getItem(it) as Alert).id }.sorted())

        // The toolbar menu appears after setup, so the search item is awaited first.
        waitUntil("the menu") { screen.findViewById<Toolbar>(R.id.alerts_list_my_toolbar).menu.findItem(R.id.alertsMenuSearch) != null }
        val search = screen.findViewById<Toolbar>(R.id.alerts_list_my_toolbar).menu.findItem(R.id.alertsMenuSearch).actionView as SearchView
        // This query must leave only alert 3.
        search.setQuery("before 06", false)
        waitUntil("the search") { adapter.count == 1 }
        assertEquals(3L, (adapter.getItem(0) as Alert).id)
        search.setQuery("", false)
        waitUntil("the whole list") { adapter.count == 2 }

        val list = sticky.wrappedList
        // populateItems creates the child views, so getChildAt can return rows.
        shadowOf(list).populateItems()
        // The long press and the two clicks must leave both rows selected, since both alerts are
        // expected gone after the deletion.
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(0), 0, adapter.getItemId(0))
        list.performItemClick(list.getChildAt(1), 1, adapter.getItemId(1))
        list.performItemClick(list.getChildAt(0), 0, adapter.getItemId(0))
        screen.findViewById<View>(R.id.deleteButton).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // RESULT_OK marks the finished deletion; after it the server must have neither id and the
        // adapter must be empty.
        waitUntil("the deletion") { shadowOf(screen).resultCode == Activity.RESULT_OK }
        assertFalse(serverAlertIds().any { it == 1L || it == 3L })
        assertEquals(0, adapter.count)
    }

    @Test
    fun openedAlertShowsItsAssetAndReceiversAndDeletes() {
        val (main, tab) = alertsTab()
        // rowWith takes the last matching row, which is the alert's own row and not a group row.
        rowWith(tab()!!, "Van 3 ignition on out of hours").performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AlertProfileActivity::class.java.name, intent.component!!.className)

        val profile = Robolectric.buildActivity(AlertProfileActivity::class.java, intent).setup().get()
        assertEquals("Van 3 ignition on out of hours", profile.findViewById<TextView>(R.id.txtAlertMessage).text.toString())
        assertEquals("Van 3", profile.findViewById<TextView>(R.id.txtUserTitle).text.toString())
        waitUntil("the receivers") { "Luis Herrera" in texts(profile.findViewById(R.id.receiversLayout)) }
        // The alert's trip is drawn on the map, with the alert's point selected.
        val map = GoogleMap.of(profile.window.decorView)!!
        // Each check idles the looper one second so the map can draw; the asserted snippet ending
        // marks the alert's point.
        waitUntil("the trip with the alert's point") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            map.polylines.isNotEmpty() && map.infoWindowMarker?.snippet.orEmpty().endsWith("-910201")
        }

        profile.findViewById<View>(R.id.btnVehicle).performClick()
        // The vehicle button must open the asset's profile.
        assertEquals(AssetProfileActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)

        shadowOf(profile).clickMenuItem(R.id.deleteAlertMenuButton)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The screen finishes once the deletion is done, and alert 2 must then be gone from the
        // server.
        waitUntil("the deletion") { profile.isFinishing }
        assertFalse(2L in serverAlertIds())
    }

    @Test
    fun alertWhoseMessageIsALinkOpensItInTheBrowser() {
        val (main, tab) = alertsTab()
        // This alert's message is opened with ACTION_VIEW as a page on the server's own host,
        // instead of a profile screen.
        rowWith(tab()!!, "Service due: ticket #31").performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://${server.hostAndPort()}/tickets/view.php?id=31", intent.dataString)
    }

    @Test
    fun newAlertIsPolledBroadcastAndNotifiedOpeningTheApp() {
        // Logs in and loads the alert list before the service starts polling.
        app.api.sendLoginRequest("demo", "ana", "secret1")
        app.api.getAlertsList(app, true)
        Robolectric.buildService(AlertsUpdateService::class.java).create()
        // A REQUEST_ALERTS_UPDATE broadcast shows that polling has begun.
        waitUntil("the first poll") { shadowOf(app).broadcastIntents.any { it.action == app.getString(R.string.REQUEST_ALERTS_UPDATE) } }

        // Adds alert 99, created now in seconds, for vehicle 2001; the poll after the 61 s idle
        // must raise a notification for it.
        server.client("demo").getAsJsonArray("alerts").add(JsonObject().apply {
            addProperty("id", 99); addProperty("cd", System.currentTimeMillis() / 1000)
            addProperty("m", "Door opened"); addProperty("vid", 2001); addProperty("rid", 0)
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitUntil("the notification") { shadowOf(manager).allNotifications.isNotEmpty() }

        // The notification's tap intent must open SplashActivity; the state set next lets the
        // splash go straight on to the main screen.
        val tap = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tap.component!!.className)
        app.setShouldShowPrivacyNotice(false)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        app.credentialsRepo.setCredentials("demo", "ana", "secret1")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, tap).setup().get()
        waitUntil("the main screen") { shadowOf(splash).peekNextStartedActivity() != null }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The alert and the from_notification flag must pass through to the main screen.
        assertEquals(99L, next.getParcelableExtra<Alert>("alert")!!.id)
        assertTrue(next.getBooleanExtra("from_notification", false))

        // The main screen opens the alert on its own screen.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // MainActivity must hand the alert on to AlertProfileActivity when it starts.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(AlertProfileActivity::class.java.name, opened.component!!.className)
        assertEquals(99L, opened.getParcelableExtra<Alert>("alert")!!.id)
    }
}
