/*
 * Checks on Robolectric that, after logging in, the main activity shows its five tabs in order and
 * fills the fleet list. It also checks that the list is filled again after the pager goes to the
 * last page and back. The activity is set up at once, but the list's data arrives later, so each
 * list check polls with waitUntil instead of reading the adapter straight away.
 */
package info.obvobex.startrackwebservices

import android.os.Looper
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    @Test
    fun mainScreenShowsTheTabsWithTheFleetFirst() {
        logIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Assets", "Places", "Drivers", "Alerts", "Settings"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val list = main.findViewById<ListView>(R.id.assetsListView)
        waitUntil("the fleet list") { (list.adapter?.count ?: 0) > 0 }

        // Back from Settings, the fleet list is there again (the pager as it is once its scroll ends).
        val pager = main.findViewById<ViewPager>(R.id.pager)
        // Page 4 is the fifth tab, Settings, and passing false jumps there without a smooth
        // scroll. Idling the main looper lets the page change finish before the pager is sent back
        // to page 0.
        pager.setCurrentItem(4, false)
        shadowOf(Looper.getMainLooper()).idle()
        pager.setCurrentItem(0, false)
        waitUntil("the fleet list again") { (main.findViewById<ListView>(R.id.assetsListView).adapter?.count ?: 0) > 0 }
    }
}
