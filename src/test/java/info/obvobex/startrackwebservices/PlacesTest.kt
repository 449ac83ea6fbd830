/*
 * Drives the Places tab of the main screen and the place screens it opens, against the test
 * server's "demo" client data. It covers searching places; creating, renaming, recolouring and
 * deleting groups; moving and deleting places; and creating or editing places. Most tests start
 * from placesTab, find rows in RecyclerViews by laying them out at a fixed size and matching a
 * TextView's text, and act through the latest AlertDialog. Changes are checked both on screen and
 * in the server's placeGroups and places JSON arrays. These are polled with waitUntil because
 * requests finish asynchronously.
 */
package info.obvobex.startrackwebservices

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.GridView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import info.obvobex.startrackwebservices.fragments.PlacesFragment
import info.obvobex.startrackwebservices.models.GeofenceGroup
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
class PlacesTest : AppTest() {

    /**
     * Logs in, opens the main activity, selects the second tab and idles the looper so the
     * fragment is attached. single() fails the test if there is no PlacesFragment or more than
     * one.
     */
    private fun placesTab(): PlacesFragment {
        logIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.fragments.filterIsInstance<PlacesFragment>().single()
    }

    /** The texts of [id] in the laid-out rows of [list]. */
    private fun rows(list: RecyclerView, id: Int): List<String> {
        // Under Robolectric, a RecyclerView creates row views only once measured and laid out.
        // Only the rows that fit in the 1080 by 5000 pixel box become children, so a longer list
        // would be cut short here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    /**
     * Lays the list out first so its children exist, then returns the first row whose id TextView
     * shows exactly text. It throws NoSuchElementException when no row matches.
     */
    private fun row(list: RecyclerView, id: Int, text: String): View {
        rows(list, id)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(id).text.toString() == text }
    }

    /**
     * Casts the newest dialog to androidx AlertDialog, so it throws ClassCastException when the
     * latest dialog is of another kind.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks item index in the latest dialog's list, then idles so the next dialog is showing
     * before the caller reads latestDialog again.
     */
    private fun chooseItem(index: Int) {
        val dialog = latestDialog()
        dialog.listView.performItemClick(null, index, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Clicks a cell in the colour picker's grid. The index is into R.array.geofence_groups_colors,
     * which colors reads for the expected server value.
     */
    private fun pickColor(index: Int) {
        latestDialog().findViewById<GridView>(R.id.gridView)!!.performItemClick(null, index, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the server's group with that name, or null. With duplicate names, the first one
     * wins.
     */
    private fun serverGroup(name: String): JsonObject? =
        server.client("demo").getAsJsonArray("placeGroups").map { it.asJsonObject }.firstOrNull { it.get("name").asString == name }

    private fun serverPlace(id: Long): JsonObject? =
        server.client("demo").getAsJsonArray("places").map { it.asJsonObject }.firstOrNull { it.get("id").asLong == id }

    /**
     * Searches depth-first for the first RecyclerView in a view tree. Dialogs here hold their
     * group list somewhere in the decor view, without a known id.
     */
    private fun recyclerIn(v: View): RecyclerView? = when (v) {
        is RecyclerView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { recyclerIn(v.getChildAt(it)) }
        else -> null
    }

    /** Searches [hint] on the Places tab and waits for the results. */
    private fun search(tab: PlacesFragment, hint: String): RecyclerView {
        tab.requireView().findViewById<SearchView>(R.id.placesSearchView).setQuery(hint, true)
        val places = tab.requireView().findViewById<RecyclerView>(R.id.placesListView)
        // The results count as ready once the list is visible and has rows, so a query with no
        // matches never meets this condition.
        waitUntil("the search") { places.visibility == View.VISIBLE && (places.adapter?.itemCount ?: 0) > 0 }
        return places
    }

    /**
     * Read from resources on each access. The server stores a group colour as #RRGGBB, so the
     * tests mask off the alpha byte before comparing.
     */
    private val colors get() = app.resources.getIntArray(R.array.geofence_groups_colors)

    @Test
    fun placesTabShowsTheGroupsAndSearchesPlaces() {
        val tab = placesTab()
        val groups = tab.requireView().findViewById<RecyclerView>(R.id.groupsListView)
        waitUntil("the groups") { (groups.adapter?.itemCount ?: 0) == 2 }
        // The group rows must appear in this order: Warehouses, then Customers.
        assertEquals(listOf("Warehouses", "Customers"), rows(groups, R.id.geofenceGroupName))

        tab.requireView().findViewById<SearchView>(R.id.placesSearchView).setQuery("ma", true)
        val places = tab.requireView().findViewById<RecyclerView>(R.id.placesListView)
        waitUntil("the search") { places.visibility == View.VISIBLE && (places.adapter?.itemCount ?: 0) > 0 }
        val found = rows(places, R.id.lblPlaceName) // another test may rename Mercado Jamaica
        // "ma" must match three places. The first two are checked exactly, and the third only by
        // prefix.
        assertEquals(listOf("Farmacia Roma", "Main warehouse"), found.take(2))
        assertTrue(found.size == 3 && found[2].startsWith("Mercado Jamaica"))
        // While a search shows results, the groups list is hidden.
        assertEquals(View.GONE, groups.visibility)
    }

    @Test
    fun groupIsCreatedRenamedRecolouredAndDeletedButNotWithoutName() {
        val tab = placesTab()
        val groups = tab.requireView().findViewById<RecyclerView>(R.id.groupsListView)
        waitUntil("the groups") { (groups.adapter?.itemCount ?: 0) == 2 }

        tab.requireView().findViewById<View>(R.id.btnAddGroup).performClick()
        val create = latestDialog()
        // Saving with an empty name must raise the write_a_name toast and keep the dialog open.
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.write_a_name), ShadowToast.getTextOfLatestToast())
        assertTrue(create.isShowing)
        create.findViewById<TextInputEditText>(R.id.edtName)!!.setText("Depots")
        create.findViewById<View>(R.id.btnColor)!!.performClick()
        pickColor(2)
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the new group") { (groups.adapter?.itemCount ?: 0) == 3 }
        // Worked example of the mask: a colour int of 0xFF4CAF50 gives "#4CAF50". This check is
        // case-sensitive, while the recolour check below ignores case.
        assertEquals("#%06X".format(0xFFFFFF and colors[2]), serverGroup("Depots")!!.get("color").asString)

        row(groups, R.id.geofenceGroupName, "Depots").findViewById<View>(R.id.moreMenu).performClick()
        // In a group row's more menu, item 0 renames, item 1 recolours and item 2 deletes, as this
        // test uses them.
        chooseItem(0)
        latestDialog().findViewById<TextInputEditText>(R.id.edtName)!!.setText("Yards")
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the rename") { serverGroup("Yards") != null && "Yards" in rows(groups, R.id.geofenceGroupName) }

        row(groups, R.id.geofenceGroupName, "Yards").findViewById<View>(R.id.moreMenu).performClick()
        chooseItem(1)
        pickColor(4)
        waitUntil("the colour") { serverGroup("Yards")!!.get("color").asString.equals("#%06X".format(0xFFFFFF and colors[4]), true) }

        row(groups, R.id.geofenceGroupName, "Yards").findViewById<View>(R.id.moreMenu).performClick()
        chooseItem(2)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deleting only marks the group with deactivated = 1 on the server, so serverGroup still
        // finds it.
        waitUntil("the delete") { serverGroup("Yards")!!.get("deactivated").asInt == 1 }
        // The list must then drop the group. rows lays the list out again on each poll, so the
        // check sees the refreshed children.
        waitUntil("the list without it") { "Yards" !in rows(groups, R.id.geofenceGroupName) }
    }

    @Test
    fun groupShowsItsPlacesAndAPlaceIsMovedThenDeleted() {
        val tab = placesTab()
        val groups = tab.requireView().findViewById<RecyclerView>(R.id.groupsListView)
        waitUntil("the groups") { (groups.adapter?.itemCount ?: 0) == 2 }
        // Clicking a group opens a child fragment tagged poi_list_of_group that lists that group's
        // places.
        row(groups, R.id.geofenceGroupName, "Warehouses").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val inGroup = tab.childFragmentManager.findFragmentByTag("poi_list_of_group")!!.requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the group's places") { (inGroup.adapter?.itemCount ?: 0) > 0 }
        val inWarehouses = rows(inGroup, R.id.lblPlaceName)
        // The group must list its own places and leave out those of another group, such as
        // Farmacia Roma.
        assertTrue(inWarehouses.containsAll(listOf("Main warehouse", "North depot")) && "Farmacia Roma" !in inWarehouses)

        val places = search(tab, "ruiz")
        // A long click on a place opens its menu, where item 0 moves the place to another group
        // and item 1 deletes it.
        row(places, R.id.lblPlaceName, "Taller Ruiz").performLongClick()
        chooseItem(0)
        val moveTo = recyclerIn(latestDialog().window!!.decorView)!!
        row(moveTo, R.id.geofenceGroupName, "Customers").performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick() // "change?"
        // Place 4005 must now carry group_id 11, the group just picked. A JSON null group_id fails
        // the check instead of throwing.
        waitUntil("the move") { serverPlace(4005)!!.get("group_id").let { !it.isJsonNull && it.asLong == 11L } }

        row(places, R.id.lblPlaceName, "Taller Ruiz").performLongClick()
        chooseItem(1)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deleting removes the place from the server altogether and empties the result list.
        waitUntil("the delete") { serverPlace(4005) == null && places.adapter!!.itemCount == 0 }
        // Typing on in the search keeps it gone.
        tab.requireView().findViewById<SearchView>(R.id.placesSearchView).setQuery("rui", false)
        // Passing false for submit only changes the text, so the count must already be 0 straight
        // away.
        assertEquals(0, places.adapter!!.itemCount)
    }

    @Test
    fun placeProfileShowsDetailsAndEditsThePlaceAndItsGroup() {
        val tab = placesTab()
        // Waits until both groups are in app.geofenceGroups before searching.
        waitUntil("the groups") { app.geofenceGroups.size == 2 }
        val places = search(tab, "jamaica")
        row(places, R.id.lblPlaceName, "Mercado Jamaica").performClick()
        // The row click starts PlaceProfileActivity. Robolectric only records that start, so the
        // test builds the activity from the captured intent.
        val opened = shadowOf(tab.requireActivity()).nextStartedActivity
        val profile = Robolectric.buildActivity(PlaceProfileActivity::class.java, opened).setup().get()

        val fields = profile.findViewById<LinearLayout>(R.id.customFieldsLayout)
        // Custom fields arrive asynchronously. The place has two of them, each shown as a TextView
        // reading "key: value".
        waitUntil("the custom fields") { fields.childCount == 2 }
        assertTrue((0 until 2).any { (fields.getChildAt(it) as TextView).text.toString() == "account: C-1182" })
        // The contact text must carry exactly one ClickableSpan, and the text it covers must be
        // the phone number alone.
        val contact = profile.findViewById<TextView>(R.id.txtPlaceContact).text as Spanned
        assertEquals("55 5555 0177", contact.getSpans(0, contact.length, ClickableSpan::class.java).single()
            .let { contact.subSequence(contact.getSpanStart(it), contact.getSpanEnd(it)).toString() })
        assertEquals("Customers", profile.findViewById<TextView>(R.id.txtPlaceGroup).text.toString())
        assertTrue(profile.findViewById<LinearLayout>(R.id.nearestAssetsLayout).childCount > 0)

        // The edit menu opens a dialog, and after saving, both the screen and the server must show
        // the new name.
        shadowOf(profile).clickMenuItem(R.id.action_edit_place)
        latestDialog().findViewById<EditText>(R.id.edtPlaceName)!!.setText("Mercado Jamaica Sur")
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the edit") { profile.findViewById<TextView>(R.id.txtPlaceName).text.toString() == "Mercado Jamaica Sur" }
        assertEquals("Mercado Jamaica Sur", serverPlace(4003)!!.get("name").asString)

        shadowOf(profile).clickMenuItem(R.id.action_change_group)
        row(recyclerIn(latestDialog().window!!.decorView)!!, R.id.geofenceGroupName, "Warehouses").performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick() // "change?"
        waitUntil("the group change") { profile.findViewById<TextView>(R.id.txtPlaceGroup).text.toString() == "Warehouses" }
        // Warehouses carries group_id 10 on the server, the same value the new-place tests below
        // expect.
        assertEquals(10L, serverPlace(4003)!!.get("group_id").asLong)
    }

    @Test
    fun newCircularPlaceIsSavedInItsGroupButNotWithoutName() {
        val tab = placesTab()
        waitUntil("the groups") { app.geofenceGroups.size == 2 }
        tab.requireView().findViewById<View>(R.id.fabAddPlace).performClick()
        // The add button starts CreateReferencePointActivity for a result, and the test builds
        // that screen from the captured intent.
        val opened = shadowOf(tab.requireActivity()).nextStartedActivityForResult.intent
        val create = Robolectric.buildActivity(CreateReferencePointActivity::class.java, opened).setup().get()

        // Saving without a name must put the enter_name_error text on the name field itself, not
        // in a toast.
        create.findViewById<View>(R.id.btnSavePlace).performClick()
        assertEquals(app.getString(R.string.enter_name_error), create.findViewById<EditText>(R.id.edtPlaceName).error.toString())
        create.findViewById<EditText>(R.id.edtPlaceName).setText("Bodega Sur")
        // One tap on radius-up must lead to a stored radius of 60.
        create.findViewById<View>(R.id.btnRadiusUp).performClick()
        create.findViewById<View>(R.id.btnSelectGroup).performClick()
        row(recyclerIn(latestDialog().window!!.decorView)!!, R.id.geofenceGroupName, "Warehouses").performClick()
        create.findViewById<View>(R.id.btnSavePlace).performClick()

        // A successful save finishes the screen with RESULT_OK. The place must then be on the
        // server in Warehouses.
        waitUntil("the saved place") { create.isFinishing }
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(create).resultCode)
        val place = server.client("demo").getAsJsonArray("places").map { it.asJsonObject }.first { it.get("name").asString == "Bodega Sur" }
        assertEquals(10L, place.get("group_id").asLong)
        assertEquals(60, place.get("radius").asInt)
    }

    @Test
    fun olderSaveScreenStoresTheCircleItIsGivenInTheChosenGroup() {
        placesTab()
        waitUntil("the groups") { app.geofenceGroups.size == 2 }
        // SaveReferencePointActivity receives the circle ready-made in its extras: a LatLng
        // centre, a type byte of 0 and a radius of 80. That radius must be stored unchanged.
        val intent = android.content.Intent(app, SaveReferencePointActivity::class.java)
            .putExtra("location_extra", LatLng(19.41, -99.16)).putExtra("reference_point_type_extra", 0.toByte())
            .putExtra("radius_extra", 80)
        val save = Robolectric.buildActivity(SaveReferencePointActivity::class.java, intent).setup().get()
        save.findViewById<EditText>(R.id.edtRefPointName).setText("Patio Sur")
        save.findViewById<View>(R.id.btnChangeGeofenceGroup).performClick()
        // The group dialog holds a ListView as the first child of its custom area. The test clicks
        // the row whose GeofenceGroup is named Warehouses, found by name rather than by position.
        val groups = latestDialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ListView
        shadowOf(groups).performItemClick((0 until groups.adapter.count).first { (groups.adapter.getItem(it) as GeofenceGroup).name == "Warehouses" })
        save.findViewById<View>(R.id.btnSaveReferencePoint).performClick()

        waitUntil("the saved place") { save.isFinishing }
        val place = server.client("demo").getAsJsonArray("places").map { it.asJsonObject }.first { it.get("name").asString == "Patio Sur" }
        assertEquals(10L, place.get("group_id").asLong)
        assertEquals(80, place.get("radius").asInt)
    }
}
