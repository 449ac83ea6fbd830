/*
 * Checks a first launch: with location and notification permissions already granted,
 * SplashActivity shows the notice dialog, and accepting it leads to LoginActivity.
 */
package info.obvobex.startrackwebservices

import android.Manifest
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun freshInstallShowsPrivacyNoticeThenLoginScreen() {
        // Granted before launch so that the latest dialog the test reads is the notice.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.notice_title),
            notice.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // peek leaves the intent queued, so the next line can still take it.
        waitUntil("the login screen") { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
