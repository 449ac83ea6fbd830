/*
 * Exercises the form screens under Robolectric: the native wizards FormActivity2 and FormActivity,
 * the FlutterFormsActivity reached through its method channel, and the vehicle inspection list
 * that downloads, stores and uploads a completed form. Most tests build a FormDef from JSON and
 * start a screen from its own intent builder. The native wizards are driven by finding shown text
 * and pressing Next. Each test then checks the activity result, the rows in AppDb or what the test
 * server received. Every step that changes a page, checks a location or stores data is followed by
 * a waitUntil, and the paused main looper is advanced with idleFor where posted work must run
 * first.
 */
package info.obvobex.startrackwebservices

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.scanlibrary.ScanActivity
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.wizard.FormActivity
import info.obvobex.formslib.wizard.FormActivity2
import info.obvobex.formslib.wizard.FlutterFormsActivity
import info.obvobex.startrackwebservices.forms.InspectionFormsActivity
import info.obvobex.startrackwebservices.services.FormsDownloadService
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import android.os.Looper
import java.time.Duration
import info.obvobex.startrackwebservices.db.AppDb
import info.obvobex.startrackwebservices.db.Poi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Robolectric's shadows let the tests capture started activities and services, read the latest
 * AlertDialog, grant permissions and simulate location fixes without a device.
 */
@RunWith(RobolectricTestRunner::class)
class FormsTest : AppTest() {

    /**
     * Searches depth first and returns the first TextView whose whole text equals the label and
     * which is shown. A page of the wizard that is hidden never matches, so a null result means
     * the label is not on screen. Any other view that is not a ViewGroup ends that branch with
     * null.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text && v.isShown -> v
        // Children are visited in index order, and the sequence stops at the first child subtree
        // that yields a match.
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /**
     * Clicks the view that carries a label, waiting for the label to appear first so a page still
     * loading doesn't make find return null.
     */
    private fun click(root: View, text: String) {
        waitUntil(text) { find(root, text) != null }
        var v = find(root, text)!!
        // A label such as an option's text is often not clickable itself, so the walk climbs to
        // the nearest clickable ancestor. If none is clickable, it stops at the top View and
        // clicks that.
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick()
    }

    /** A form as the server defines it: a required number, a choice that skips a question, an optional checklist. */
    private val inspection = FormDef.generateForm("""{"id": 901, "title": "Quick check", "questions": [
        {"id": 1, "index": 0, "type": "number-2", "text": "Odometer (km)", "required": true},
        {"id": 2, "index": 1, "type": "picker", "text": "Tyres in good condition?", "required": true,
         "options": [{"index": 0, "display": "Yes", "value": "yes"}, {"index": 1, "display": "No", "value": "no"}],
         "skip_logic": [{"to_question_id": 4, "option_value": "yes"}]},
        {"id": 3, "index": 2, "type": "textbox", "text": "Which tyre needs attention?", "required": true},
        {"id": 4, "index": 3, "type": "checkbox", "text": "Equipment on board", "required": false,
         "options": [{"index": 0, "display": "Jack", "value": "jack"}]}]}""")!!

    /**
     * Enters 48250 as the odometer and answers Yes. The skip logic on question 2 maps "yes" to
     * question 4, so question 3 must never appear and must not reach the responses.
     */
    @Test
    fun filledFormFollowsItsBranchesChecksRequiredAnswersAndIsStoredOnSubmit() {
        val wizard = Robolectric.buildActivity(FormActivity2::class.java, FormActivity2.intent(app, inspection)).setup().get()
        val root = wizard.window.decorView
        val next = wizard.findViewById<Button>(R.id.btnNext)
        waitUntil("the first page") { find(root, "Odometer (km)") != null }
        // Next starts disabled because the first question is required and still empty.
        assertFalse(next.isEnabled)
        root.findViewById<EditText>(R.id.edtInput).setText("48250")
        // Advances the paused main looper by two seconds so any work posted or delayed by the text
        // change runs before the button's state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(next.isEnabled)
        next.performClick()

        click(root, "Yes")
        next.performClick()
        // After Yes, the page following question 2 must be question 4's checklist, and the skipped
        // question's text must not be shown.
        waitUntil("the page the answer skips to") { find(root, "Equipment on board") != null }
        assertEquals(null, find(root, "Which tyre needs attention?"))
        next.performClick()
        // The review page is recognised by the Next button's text changing to the finish string.
        waitUntil("the review page") { next.text.toString() == app.getString(R.string.finish) }
        // Finish opens a confirmation dialog, and only its positive button completes the form.
        next.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitUntil("the result") { wizard.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)
        val result = shadowOf(wizard).resultIntent
        // The result carries the id of the pending form row, and the row must exist (!!) and be
        // marked completed.
        val stored = off { AppDb.getInstance(app).pendingFormDao().getById(result.getLongExtra(FormActivity2.EXTRA_PENDING_FORM_ID, 0))!! }
        assertTrue(stored.completed)
        val responses = result.getStringExtra(FormActivity2.EXTRA_RESPONSES)!!
        // The responses string is passed as the assertion message so a failure shows what was
        // actually returned.
        assertTrue(responses, "48250" in responses && "yes" in responses && "Which tyre" !in responses)
    }

    /**
     * Steps through one page per question type without answering. Every question is optional
     * except send_to_contact, so pressing Next on each page must advance until the review page
     * appears.
     */
    @Test
    fun everyQuestionTypeHasItsPageAndTheWizardEndsOnTheReview() {
        val options = """[{"index": 0, "display": "Yes", "value": "yes"}, {"index": 1, "display": "No", "value": "no"}]"""
        // Each type gets a matching id and index, a text of "Question n", and required true only
        // if its JSON contains "contact", which holds just for send_to_contact. For example, index
        // 0 becomes {"id": 1, "index": 0, "text": "Question 1", "required": false, "type":
        // "textbox"}. replaceFirst touches only the outer brace, so nested option and config
        // objects are left alone.
        val questions = listOf("""{"type": "textbox"}""", """{"type": "number-2"}""", """{"type": "money", "config": {"currency_symbol": "GTQ"}}""",
            """{"type": "picker", "options": $options}""", """{"type": "checkbox", "options": $options}""", """{"type": "date"}""",
            """{"type": "time"}""", """{"type": "dateTime"}""", """{"type": "timeOfDay"}""", """{"type": "rating"}""",
            """{"type": "scale", "config": {"scale_labels": {"min": "Unhappy", "max": "Happy"}}}""",
            """{"type": "grid", "rows": [{"display": "Access", "value": 1}], "columns": [{"display": "Good", "value": 1}]}""",
            """{"type": "description"}""", """{"type": "takepicture"}""", """{"type": "signature"}""", """{"type": "gps"}""",
            """{"type": "qr"}""", """{"type": "id_scan", "subtype": "gt_id"}""", """{"type": "vehicle_damage"}""", """{"type": "send_to_contact"}""")
            .mapIndexed { i, q -> q.replaceFirst("{", """{"id": ${i + 1}, "index": $i, "text": "Question ${i + 1}", "required": ${"contact" in q}, """) }
        val all = FormDef.generateForm("""{"id": 904, "title": "All pages", "questions": [${questions.joinToString()}]}""")!!
        // the required contact question is answered with the job's email, so the review follows it
        val wizard = Robolectric.buildActivity(FormActivity2::class.java, FormActivity2.intent(app, all, contactEmail = "ops@example.com")).setup().get()
        val next = wizard.findViewById<Button>(R.id.btnNext)
        // Twenty iterations, one per question. Each waits for the label, lets delayed work run,
        // then presses Next.
        for (i in 1..questions.size) {
            waitUntil("question $i") { find(wizard.window.decorView, "Question $i") != null }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            next.performClick()
        }
        waitUntil("the review page") { next.text.toString() == app.getString(R.string.finish) }
    }

    @Test
    fun formWithAPageTheFlutterScreenLacksIsFilledInTheOlderWizard() {
        val fuel = FormDef.generateForm("""{"id": 903, "title": "Fuel", "questions": [
            {"id": 1, "index": 0, "type": "number-2", "text": "Litres", "required": true},
            {"id": 2, "index": 1, "type": "time", "text": "Arrival time", "required": false}]}""")!!
        val intent = FormActivity.intent(app, fuel)
        assertEquals(FormActivity::class.java.name, intent.component!!.className)
        val wizard = Robolectric.buildActivity(FormActivity::class.java, intent).setup().get()
        val root = wizard.window.decorView
        val next = wizard.findViewById<Button>(R.id.btnNext)
        waitUntil("the first page") { find(root, "Litres") != null }
        // 42 fills the required Litres answer. The optional time question is passed over with Next
        // and must still lead to the review page.
        root.findViewById<EditText>(R.id.edtInput).setText("42")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        next.performClick()
        waitUntil("the time page") { find(root, "Arrival time") != null }
        next.performClick()
        waitUntil("the review page") { next.text.toString() == app.getString(R.string.finish) }
        next.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitUntil("the result") { wizard.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)
        assertTrue("42" in shadowOf(wizard).resultIntent.getStringExtra(FormActivity.EXTRA_RESPONSES)!!)
    }

    /**
     * The first form allows answers within 20 m accuracy and inside the box from latitude 14.50 to
     * 14.70 and longitude -90.60 to -90.40. Fixes at longitude -90.5 therefore differ only by
     * latitude and accuracy.
     */
    @Test
    fun locationAnswerNeedsTheAccuracyAndAnAllowedArea() {
        val arrival = FormDef.generateForm("""{"id": 902, "title": "Arrival", "questions": [
            {"id": 1, "index": 0, "type": "gps", "text": "Where are you?", "required": true,
             "validation": {"max_error": 20, "areas": [{"northeast": "14.70,-90.40", "southwest": "14.50,-90.60"}]}}]}""")!!
        // Without the fine location permission, the page would not receive the simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wizard = Robolectric.buildActivity(FormActivity2::class.java, FormActivity2.intent(app, arrival)).setup().get()
        val root = wizard.window.decorView
        // Sends a GPS fix through the shadow LocationManager, with a current time on it.
        fun fix(latitude: Double, accuracy: Float) = shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude; longitude = -90.5; this.accuracy = accuracy; time = System.currentTimeMillis() })
        waitUntil("the location page") { find(root, "Where are you?") != null }

        // Latitude 14.6 is inside the box but accuracy 60 exceeds the maximum of 20, so the
        // accuracy warning naming "20 m" must show.
        fix(14.6, 60f)
        waitUntil("the accuracy warning") { find(root, app.getString(R.string.error_exceeds_max, "20 m")) != null }
        // Accuracy 10 passes, but latitude 15.2 lies north of 14.70, so the area error shows and
        // Next stays disabled.
        fix(15.2, 10f)
        waitUntil("the area check") { find(root, app.getString(R.string.not_inside_areas)) != null }
        assertFalse(wizard.findViewById<Button>(R.id.btnNext).isEnabled)
        fix(14.6, 10f)
        waitUntil("the valid location") { find(root, app.getString(R.string.location_is_valid)) != null }
        // Each poll advances the looper by a second, since enabling Next happens in posted work
        // after the valid fix.
        waitUntil("the next button") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); wizard.findViewById<Button>(R.id.btnNext).isEnabled }

        // a polygon place: its bounds reach about 100 m past the corners, the allowed margin is 50 m
        off { AppDb.getInstance(app).poiDao().insertPoi(Poi(0, 4100, "Yard", 14.6, -90.5, 0.0, 0, null, null,
            "-90.501 14.599, -90.499 14.599, -90.499 14.601, -90.501 14.601", 0.0, null, 0.0, 0.0, 0.0, 0.0).apply { calculateBounds() }) }
        val atYard = FormDef.generateForm("""{"id": 905, "title": "Yard", "questions": [{"id": 1, "index": 0, "type": "gps",
            "text": "Where are you?", "required": true, "validation": {"max_error": 20, "pois": ["4100"]}}]}""")!!
        fix(14.60175, 10f) // the last known fix, which the screen may start from
        val yard = Robolectric.buildActivity(FormActivity2::class.java, FormActivity2.intent(app, atYard)).setup().get().window.decorView
        waitUntil("the location page") { find(yard, "Where are you?") != null }
        // Latitude 14.60175 is 0.00075 degrees, roughly 83 m, north of the ring's top edge. It
        // falls within the bounds but beyond the 50 m margin, so the place check fails. The fix is
        // sent again once the screen is open so the check runs on an update the screen receives.
        fix(14.60175, 10f)
        waitUntil("the place check") { find(yard, app.getString(R.string.not_inside_areas)) != null }
        // Latitude 14.6 is the ring's centre, so the same screen accepts it.
        fix(14.6, 10f)
        waitUntil("the valid location") { find(yard, app.getString(R.string.location_is_valid)) != null }
    }

    /** A form definition of the server's seed, as the forms download reads it. */
    private fun seedForm(id: Long): FormDef = FormDef.generateForm(server.data().getAsJsonArray("clients")[0].asJsonObject
        .getAsJsonArray("forms").first { it.asJsonObject.get("id").asLong == id }.toString())!!

    @Test
    fun formWithOnlySupportedQuestionsIsFilledInTheFlutterScreenAndStored() {
        // seedForm throws from first if the server's first client has no form with that id.
        val intent = FormActivity.intent(app, seedForm(502))
        assertEquals(FlutterFormsActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(FlutterFormsActivity::class.java, intent).setup().get()
        // The screen's Flutter engine is cached under "forms-flutter". The last call sent to Dart
        // must be form-fill, which hands the form to the Flutter side.
        val dart = FlutterEngineCache.getInstance().get("forms-flutter").dartExecutor
        assertEquals("form-fill", dart.sent().last().method)

        // A document scan asked by the form comes back as the path of the scanner's image.
        var scanned: Any? = null
        // Delivers scan-document as if Dart had called it. The screen answers by starting the
        // scanner for a result rather than replying at once.
        dart.deliver(FlutterFormsActivity.CHANNEL, MethodCall("scan-document", null), object : MethodChannel.Result {
            override fun success(result: Any?) { scanned = result }
            override fun notImplemented() {}
        })
        // The test runs ScanActivity with the exact intent the screen started, then feeds the
        // scanner's own result code and intent back. Only then is the callback given a path, and
        // the file there must be non-empty.
        val scan = shadowOf(screen).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(ScanActivity::class.java, scan.intent).setup().get()
        shadowOf(screen).receiveResult(scan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertTrue(java.io.File(scanned as String).length() > 0)

        // Progress saves and the result keep one stored form.
        repeat(2) {
            // Two identical progress saves for form 502 must reuse one pending row. The count for
            // job 0 at the end checks that.
            dart.deliver(FlutterFormsActivity.CHANNEL, MethodCall("form-in-progress",
                """{"id": 502, "title": "Delivery receipt", "current_page": 1, "responseStack": []}"""), object : MethodChannel.Result {
                override fun success(result: Any?) {}
                override fun notImplemented() {}
            })
        }
        var answered: Any? = null
        // form-result must reply true, finish the screen with RESULT_OK and include the answer in
        // EXTRA_RESPONSES.
        dart.deliver(FlutterFormsActivity.CHANNEL, MethodCall("form-result",
            """{"id": 502, "title": "Delivery receipt", "duration": 0, "responseStack": [{"id": 11, "response": "Pedro Ruiz", "type": "textbox"}]}"""),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answered = result }
                override fun notImplemented() {}
            })
        assertEquals(true, answered)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue("Pedro Ruiz" in shadowOf(screen).resultIntent.getStringExtra(FormActivity.EXTRA_RESPONSES)!!)
        // The completed row is written after the result is returned, so the test polls until a
        // completed row for form 502 holds the answer.
        waitUntil("the stored form") {
            off { AppDb.getInstance(app).pendingFormDao().getAllCompleted() }.any { it.formId == 502L && it.completed && "Pedro Ruiz" in it.responses }
        }
        assertEquals(1, off { AppDb.getInstance(app).pendingFormDao().getAllFromJob(0) }.count { it.formId == 502L })
    }

    /** Android's own graphics decode the picture for its upload (ImageDecoder), which Robolectric's default graphics can't. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun downloadedInspectionFormOfAVehicleIsStoredForItAndUploaded() {
        // Started services are only recorded by Robolectric, so each recorded FormsDownloadService
        // intent is run by hand through create and startCommand. Any other service intent is
        // dropped, and generateSequence ends at the first null.
        logIn()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        generateSequence { shadowOf(app).nextStartedService }.filter { it.component!!.className.endsWith("FormsDownloadService") }
            .forEach { Robolectric.buildService(FormsDownloadService::class.java, it).create().startCommand(0, 1) }

        // 2001 is the number that must later appear in the uploaded form. The list must show the
        // vehicle's inspection form and not the seeded delivery receipt.
        val list = Robolectric.buildActivity(InspectionFormsActivity::class.java,
            InspectionFormsActivity.intent(app, 2001, "Truck 12", 1)).setup().get()
        val root = list.window.decorView
        waitUntil("the inspection forms") { find(root, "Vehicle inspection") != null }
        assertEquals(null, find(root, "Delivery receipt"))
        click(root, "Vehicle inspection")
        val request = shadowOf(list).nextStartedActivityForResult
        // Tapping the inspection form starts the native FormActivity for a result, not the Flutter
        // screen.
        assertEquals(FormActivity::class.java.name, request.intent.component!!.className)

        // The wizard's answer, as FormActivity returns it, with the signature's picture
        val def = request.intent.getParcelableExtra<FormDef>(FormActivity.EXTRA_FORM)!!
        // A 40 by 20 PNG is written so the signature answer points at a real file that the upload
        // decodes.
        val signature = java.io.File(app.cacheDir, "signature.png").apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }
        // The picture list is JSON inside a JSON string value, so its quotes stay escaped with
        // backslashes inside the raw string.
        val picture = """[{\"uri\": \"${android.net.Uri.fromFile(signature)}\", \"path\": \"${signature.path}\"}]"""
        // Hands the list a wizard result with two answers plus the id, name and timestamp extras,
        // as FormActivity returns them.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, android.content.Intent()
            .putExtra(FormActivity.EXTRA_RESPONSES, """{"id": ${def.id}, "title": "${def.title}", "duration": 0, "responseStack": [{"id": 1, "response": "48250", "type": "number-2"},
                {"id": 8, "response": "${signature.path}", "responseDisplay": "$picture", "type": "signature"}]}""")
            .putExtra(FormActivity.ID, def.id).putExtra(FormActivity.NAME, def.title).putExtra(FormActivity.TIMESTAMP, 1700000000000L))
        try {
            // runQueuedWork is called on each poll until the server's first client has at least
            // one completed form.
            waitUntil("the upload") {
                runQueuedWork()
                server.data().getAsJsonArray("clients")[0].asJsonObject.getAsJsonArray("completedForms").size() > 0
            }
        } catch (e: IllegalStateException) {
            throw AssertionError("stored: " + off { AppDb.getInstance(app).completedFormDao().all().map { it.toString() } } + " work: " +
                WorkManager.getInstance(app).getWorkInfos(WorkQuery.Builder.fromStates(WorkInfo.State.values().toList()).build()).get()
                    .joinToString { "${it.tags}=${it.state}" }, e)
        }
        val sent = server.data().getAsJsonArray("clients")[0].asJsonObject.getAsJsonArray("completedForms")[0].toString()
        // The uploaded form must carry the odometer answer and the 2001 given to the list.
        assertTrue(sent, "48250" in sent && "2001" in sent)
        // Pictures upload separately from the form, so the test keeps running queued work until an
        // entry in formPictures has a non-null picture.
        waitUntil("the signature's picture") {
            runQueuedWork()
            server.data().getAsJsonArray("clients")[0].asJsonObject.getAsJsonArray("formPictures").any { !it.asJsonObject["picture"].isJsonNull }
        }
    }
}
