/*
 * Runs the app once the way a user would and reports the screen it ends on, instead of asserting
 * anything. start launches the manifest's launcher activity, optionally confirms the first dialog
 * and fills in the login form, and after each step calls follow to move to whatever activity the
 * app started. show then waits two seconds, prints each visible text with EditText hints in
 * brackets, and draws the window, plus any showing dialog centred over a dimmed background, into a
 * PNG.
 */
package info.obvobex.startrackwebservices

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start command (README), not a test: starts the stand-in server with a seed file, points the app at it,
 * opens the launcher activity of the manifest as Android would, and prints what the screen shows, saving it
 * as target/screen.png. Options: -Dstart.agree=true agrees to the privacy notice (the location permission is
 * granted as a user would grant it); -Dstart.login=client/user/password then logs in on the login screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {

    @Test
    fun start() {
        println("Stand-in server at https://${server.hostAndPort()}")
        // Granted up front so that no permission prompt blocks the path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        var activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        if (System.getProperty("start.agree") == "true") {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            activity = follow(activity)
        }
        // Only a value with exactly three slash-separated parts, such as a/b/c, is used; any other
        // value skips the login.
        System.getProperty("start.login")?.split("/")?.takeIf { it.size == 3 }?.let { (client, user, password) ->
            activity.findViewById<EditText>(R.id.entryClient).setText(client)
            activity.findViewById<EditText>(R.id.entryUser).setText(user)
            activity.findViewById<EditText>(R.id.entryPassword).setText(password)
            activity.findViewById<Button>(R.id.btnLogin).performClick()
            activity = follow(activity)
        }
        show(activity)
    }

    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().get()

    /** Waits a moment for the app's background work, then opens the screen the app started, if any. */
    private fun follow(activity: Activity): Activity {
        val end = System.currentTimeMillis() + 5_000
        try {
            // Waits at most about five seconds, and an IllegalStateException from waitUntil is
            // ignored, so giving up just keeps the current activity.
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null || System.currentTimeMillis() > end }
        } catch (e: IllegalStateException) {
        }
        // nextStartedActivity takes the started intent off the queue; when there is none, the same
        // activity is returned.
        return shadowOf(activity).nextStartedActivity?.let { launch(it) } ?: activity
    }

    private fun show(activity: Activity) {
        val settled = System.currentTimeMillis() + 2_000
        // A condition on the clock alone makes waitUntil wait two seconds, giving background work
        // time before the screen is read.
        waitUntil { System.currentTimeMillis() > settled }
        println("Screen: ${activity.javaClass.name}")
        val root = activity.window.decorView
        // Only a dialog that is still showing is printed and drawn.
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        printTexts(root, "  ")
        dialog?.let {
            println("Dialog on top:")
            printTexts(it.window!!.decorView, "  ")
        }
        // coerceAtLeast(1) keeps createBitmap from failing on a zero size before layout.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog?.window?.decorView?.let { view ->
            canvas.drawColor(Color.argb(120, 0, 0, 0))
            canvas.translate(((root.width - view.width) / 2).toFloat(), ((root.height - view.height) / 2).toFloat())
            view.draw(canvas)
        }
        // -Dstart.png sets another output path.
        val file = File(System.getProperty("start.png", "target/screen.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }

    private fun printTexts(view: View, indent: String) {
        // Invisible and gone views are skipped along with all their children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty()
            val hint = if (view is EditText) view.hint?.toString().orEmpty() else ""
            if (text.isNotBlank() || hint.isNotBlank()) {
                println(indent + view.javaClass.simpleName + ": " + text + (if (hint.isNotBlank()) " [$hint]" else ""))
            }
        }
        // Depth first with the same indent at every level, so the output is a flat list in child
        // order.
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it), indent) }
    }
}
