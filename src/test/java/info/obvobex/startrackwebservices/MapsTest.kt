package info.obvobex.startrackwebservices

import android.content.Intent
import android.widget.FrameLayout
import com.google.android.gms.maps.MapView
import info.obvobex.mapskit.factory.MapFactory
import info.obvobex.mapskit.ui.HuaweiGoogleMapView
import info.obvobex.mapskit.utils.CheckServiceAvailable
import info.obvobex.mapskit.utils.DistributeType
import java.io.Serializable
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Under Robolectric no map becomes ready (no Play services): these check which map the kit puts on a screen. */
@RunWith(RobolectricTestRunner::class)
class MapsTest : AppTest() {

    @After
    fun forgetTheDetectedService() {
        CheckServiceAvailable.distributeType = null
    }

    private fun openFleetMap(): HuaweiGoogleMapView {
        val intent = Intent(app, FilteredMapActivity::class.java)
            .putExtra("asset_list", ArrayList(app.fsUpdateList) as Serializable)
        val screen = Robolectric.buildActivity(FilteredMapActivity::class.java, intent).setup().get()
        assertFalse(screen.isFinishing)
        return screen.findViewById(R.id.mapView)
    }

    @Test
    fun mapScreenHostsGooglesMapWithoutHuaweiServicesAndHuaweisWhenPreferred() {
        app.api.sendLoginRequest("demo", "ana", "secret1")
        app.api.fsUpdate(app)

        assertTrue(openFleetMap().getChildAt(0) is MapView)

        // The preference is stored and wins on later launches, over detection.
        MapFactory.init(app, "key", DistributeType.HUAWEI_SERVICES)
        CheckServiceAvailable.distributeType = null
        val huawei = openFleetMap().getChildAt(0)
        assertTrue(huawei is FrameLayout && huawei !is MapView)
    }
}
