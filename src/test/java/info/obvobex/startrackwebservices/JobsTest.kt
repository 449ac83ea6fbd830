/*
 * Drives the jobs screens of the app end to end under Robolectric against the base class's test
 * server: each test logs in, runs the download services the main screen starts, and then opens the
 * jobs list, a job, or the new-job form by building the activity from the intent that a real click
 * queued. Results travel back by hand: a finished screen's result code and intent are handed to
 * the screen that asked for it. Changes made on screen are checked on the server's data after
 * runQueuedWork has been called inside a waitUntil poll. Diagnostic text from explained is
 * attached when a wait gives up.
 */
package info.obvobex.startrackwebservices

import android.app.AlertDialog
import android.app.IntentService
import android.app.Service
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import info.obvobex.formslib.wizard.FormActivity2
import info.obvobex.lib.jobs.JobActivity
import info.obvobex.lib.jobs.JobsListFragment
import info.obvobex.lib.jobs.SelectFormsDialogFragment
import info.obvobex.lib.jobs.adapters.Item
import info.obvobex.lib.jobs.adapters.JobsAdapter
import info.obvobex.lib.jobs.ui.RecurrenceDialog
import info.obvobex.lib.jobs.ui.SelectJobStatusDialogFragment
import info.obvobex.lib.jobs.ui.SelectMultipleUsersDialogFragment
import java.time.Duration
import info.obvobex.lib.jobs.JobItemsDialogFragment
import info.obvobex.lib.jobs.JobsActivity
import info.obvobex.lib.jobs.NewJobActivity
import info.obvobex.startrackwebservices.db.AppDb
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import android.widget.Button
import android.widget.EditText
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class JobsTest : AppTest() {

    /**
     * Runs the block and turns an IllegalStateException from it, as thrown by a wait that gives
     * up, into an AssertionError whose message ends with the text from what, which is only
     * computed on failure.
     */
    private fun explained(what: () -> String, block: () -> Unit) = try { block() } catch (e: IllegalStateException) {
        throw AssertionError(e.message + ": " + what(), e)
    }

    /**
     * Failure text: every stored job as localId/id/status/pendingUpdate, every WorkManager work in
     * any state as its tags and state, and the latest alert dialog's message or null.
     */
    private fun diagnosis(): String = off { AppDb.getInstance(app).jobsDao().getAll().joinToString { "${it.localId}/${it.id}/${it.status}/${it.pendingUpdate}" } +
        " work: " + WorkManager.getInstance(app).getWorkInfos(WorkQuery.Builder.fromStates(WorkInfo.State.values().toList()).build()).get()
            .joinToString { "${it.tags}=${it.state}" } + " alert: " + ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } }

    /** Logs in as the login screen does, opens the main screen and runs the downloads it starts. */
    private fun logInAndDownload() {
        // Each loop pass takes and removes the next queued started service, so the loop ends once
        // every service the main screen started has been run.
        logIn()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val downloads = mutableListOf<Service>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            // startCommand(0, 1) hands the intent to onStartCommand with start id 1; an
            // IntentService then handles it on its worker thread, which is why the wait below is
            // needed.
            downloads += Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
        }
        // The downloads store on their own threads; a late store would redraw the lists under the tests' taps
        waitUntil("the downloads") { downloads.filterIsInstance<IntentService>().all { shadowOf(it).isStoppedBySelf } }
    }

    /** The jobs screen as the settings tab opens it (on today's jobs). */
    private fun openJobs(tab: JobsActivity.JobsTab = JobsActivity.JobsTab.Today): JobsActivity {
        // Every caller starts from a fresh login and finished downloads, so the lists hold the
        // server's jobs before any tap.
        logInAndDownload()
        return Robolectric.buildActivity(JobsActivity::class.java,
            JobsActivity.intent(app, tab, true)).setup().get()
    }

    /**
     * Depth-first search that checks the view itself first, then its children in order, and
     * returns the first TextView whose whole text equals text, or null when none does.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /**
     * The server's job with this id under its first client; first throws NoSuchElementException
     * when no such job exists.
     */
    private fun serverJob(id: Long): JsonObject = server.data().getAsJsonArray("clients")[0].asJsonObject
        .getAsJsonArray("jobs").map { it.asJsonObject }.first { it.get("id").asLong == id }

    /** Opens the given job of today's list as a click on it does. */
    private fun openJob(objective: String): JobActivity = openJobFrom(openJobs(), objective).second

    /** The new-job screen as the jobs screen's add button opens it. */
    private fun openNewJob(): NewJobActivity {
        val jobs = openJobs()
        val fab = jobs.findViewById<View>(R.id.fab)
        // The add button is not shown at once, and a click on a hidden view would start nothing.
        waitUntil("the add button") { fab.isShown }
        fab.performClick()
        // The add button starts NewJobActivity for a result; that queued intent is what builds the
        // form screen here.
        return Robolectric.buildActivity(NewJobActivity::class.java, shadowOf(jobs).nextStartedActivityForResult.intent).setup().get()
    }

    /** The request that a click on the job of the list starts, and the job screen it opens. */
    private fun openJobFrom(jobs: JobsActivity, objective: String): Pair<android.content.Intent, JobActivity> {
        val root = jobs.window.decorView
        waitUntil("the jobs") { find(root, objective) != null }
        var row = find(root, objective)!!
        // Climbs from the matched text to the direct child of the RecyclerView, which is the row
        // that takes the click; without a RecyclerView above it, the cast fails once the top of
        // the tree is passed.
        while ((row.parent as View) !is RecyclerView) row = row.parent as View
        row.performClick()
        // The intent is returned along with the screen so that callers can deliver the job
        // screen's result back against this same request.
        val intent = shadowOf(jobs).nextStartedActivityForResult.intent
        return intent to Robolectric.buildActivity(JobActivity::class.java, intent).setup().get()
    }

    /** The list of the tab on screen (the pager resumes only that one). */
    private fun shownList(jobs: JobsActivity): View =
        jobs.supportFragmentManager.fragments.filterIsInstance<JobsListFragment>().first { it.isResumed }.requireView()

    /** The jobs of the tab on screen, in the order the list shows them. */
    private fun shownJobs(jobs: JobsActivity): List<String?> =
        (shownList(jobs).findViewById<RecyclerView>(R.id.recyclerView).adapter as JobsAdapter).items
            .filterIsInstance<Item.JobItem>().map { it.job.objective }

    /** Clicks the view that shows [text], or the nearest of its parents that takes clicks. */
    private fun click(root: View, text: String) {
        waitUntil(text) { find(root, text) != null }
        var v = find(root, text)!!
        // Walks up until a view has a click listener, so clicking a label reaches its clickable
        // row or button.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /**
     * Sends one touch event at view coordinates x and y, with the same time for down and event,
     * and by default then advances the main looper by 50 ms so the timed steps of touch handling
     * can run between events.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float, idle: Boolean = true) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        if (idle) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    @Test
    fun myJobsAreListedByPeriodWithTheirCounts() {
        val jobs = openJobs()
        val tabs = jobs.findViewById<TabLayout>(R.id.tabs)
        // Waiting for five tabs and a Today count of 1 makes sure the counts came from downloaded
        // jobs and not from an empty first pass.
        waitUntil("the counts") { tabs.tabCount == 5 && tabs.getTabAt(1)!!.text.toString() == "Today (1)" }
        // Only the first three tabs carry a count in the label; tab 3 is not checked here.
        assertEquals(listOf("Previous (1)", "Today (1)", "Tomorrow (3)"), (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("Without date", tabs.getTabAt(4)!!.text.toString())
        val shown = texts(jobs.window.decorView)
        assertEquals(true, "Deliver water to Central Office" in shown)
        // A job of another user on the server must not appear in this user's list.
        assertFalse("Luis' route check" in shown)
    }

    @Test
    fun openedJobShowsItsDetailsAndChangesItsStatusOnTheServer() {
        // A custom field that the server sends as null goes back to it without a made-up value.
        serverJob(701).getAsJsonObject("custom_fields").add("Boxes", JsonNull.INSTANCE)
        // The custom field is set to JSON null before login, so the download already carries the
        // null.
        val job = openJob("Deliver water to Central Office")
        val root = job.window.decorView
        waitUntil("the job") { job.findViewById<TextView>(R.id.job_objective).text.toString() == "Deliver water to Central Office" }
        waitUntil("the custom fields") { "A-17" in texts(root) }
        assertEquals("Ring at the loading dock", job.findViewById<TextView>(R.id.job_description).text.toString())

        // The status buttons load after the job itself, so the wait is needed before the search.
        waitUntil("the statuses") { find(root, "On the way") != null }
        var status = find(root, "On the way")!!
        while (!status.hasOnClickListeners()) status = status.parent as View
        status.performClick()
        // A status change asks for confirmation first; the positive button commits it.
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Change the status to On the way?", shadowOf(confirm).message.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Each poll runs the queued work so the status upload can reach the server; on timeout the
        // stored jobs, the work states and the last alert are reported.
        explained({ diagnosis() }) { waitUntil("the upload") { runQueuedWork(); serverJob(701).get("status").asLong == 1024L } }
        // After the round trip, the null field must not come back as an object.
        assertFalse(serverJob(701).getAsJsonObject("custom_fields").get("Boxes") is JsonObject)
    }

    @Test
    fun completedJobClosesItsScreenAndTheListSaysItIsDone() {
        val jobs = openJobs(JobsActivity.JobsTab.Tomorrow)
        val (request, job) = openJobFrom(jobs, "Pump maintenance")
        waitUntil("the statuses") { find(job.window.decorView, "Completed") != null }
        var status = find(job.window.decorView, "Completed")!!
        while (!status.hasOnClickListeners()) status = status.parent as View
        status.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Choosing Completed and confirming ends the job screen without any further step.
        waitUntil("the job's screen to close") { job.isFinishing }

        // Hands the job screen's result to the list as if the job screen had returned; the list
        // then shows the done dialog named after the job.
        shadowOf(jobs).receiveResult(request, shadowOf(job).resultCode, shadowOf(job).resultIntent)
        waitUntil("the done dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.txtJobName)?.text?.toString() == "Pump maintenance" }
        waitUntil("the upload") { runQueuedWork(); serverJob(702).get("status").asLong == 1L }
    }

    @Test
    fun contactPhoneOffersToCallIt() {
        val job = openJob("Deliver water to Central Office")
        val phone = job.findViewById<TextView>(R.id.job_contact_phone)
        waitUntil("the contact") { phone.text.toString() == "+50222223333" }
        phone.performClick()
        // The click adds the contact bottom sheet through a fragment transaction, which must run
        // before the tag lookup.
        job.supportFragmentManager.executePendingTransactions()
        val sheet = job.supportFragmentManager.findFragmentByTag("jobs_lib_contact_bottom_sheet")!!
        sheet.requireView().findViewById<View>(R.id.call_layout).performClick()
        // The call option starts a dial intent, not a direct call, with the number from the
        // contact field as a tel: URI.
        val call = shadowOf(job).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_DIAL, call.action)
        assertEquals("tel:+50222223333", call.dataString)
    }

    @Test
    fun jobItemsAreListed() {
        val job = openJob("Deliver water to Central Office")
        val button = job.findViewById<Button>(R.id.job_items)
        // The button is checked for a listener as well, because the job's data attaches it later
        // than the view appears.
        waitUntil("the job") { button.isShown && button.hasOnClickListeners() }
        button.performClick()
        job.supportFragmentManager.executePendingTransactions()
        // Looks up the items dialog on every call and lays its view out at 1080 by 1920, so that a
        // dialog not yet drawn still builds the rows the search reads; it yields null while the
        // dialog has no view.
        val items = { (job.supportFragmentManager.findFragmentByTag(JobItemsDialogFragment.TAG) as JobItemsDialogFragment?)?.view
            ?.apply { measure(1080, 1920); layout(0, 0, 1080, 1920) } }
        explained({ items()?.let { texts(it) }.toString() }) { waitUntil("the items") { items()?.let { "Water 20L" in texts(it) } == true } }
    }

    @Test
    fun newJobChecksItsRequiredCustomFieldAndIsUploaded() {
        val form = openNewJob()
        val root = form.window.decorView
        form.findViewById<EditText>(R.id.edtJobName).setText("Refill cooler")
        // The asterisk marks the custom field as required; it shows once the form's custom fields
        // are loaded.
        explained({ texts(root).toString() }) { waitUntil("the custom fields") { find(root, "Order number *") != null } }
        // Saving with the required field empty must raise an alert that names the field instead of
        // saving.
        shadowOf(form).clickMenuItem(R.id.action_save_job)
        val missing = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(missing).message.toString(), "Order number" in shadowOf(missing).message.toString())
        missing.dismiss()

        (find(root, "Order number *")!!.parent as View).findViewById<EditText>(R.id.custom_field_value).setText("B-9")
        shadowOf(form).clickMenuItem(R.id.action_save_job)
        // A valid save finishes the form screen; the upload then happens through queued work.
        waitUntil("the saved job") { form.isFinishing }
        waitUntil("the upload") {
            runQueuedWork()
            server.data().getAsJsonArray("clients")[0].asJsonObject.getAsJsonArray("jobs")
                .any { it.asJsonObject.get("objective").asString == "Refill cooler" }
        }
        val sent = server.data().getAsJsonArray("clients")[0].asJsonObject.getAsJsonArray("jobs")
            .map { it.asJsonObject }.first { it.get("objective").asString == "Refill cooler" }
        // The custom field's value travels under its label as the key in the job's custom_fields
        // object.
        assertEquals("B-9", sent.getAsJsonObject("custom_fields").get("Order number").asString)
    }

    @Test
    fun searchFindsJobsByNameAndOpensThem() {
        val jobs = openJobs()
        waitUntil("the jobs") { find(jobs.window.decorView, "Deliver water to Central Office") != null }
        shadowOf(jobs).clickMenuItem(R.id.jobs_search)
        // Idling the main looper lets the search dialog be shown before its views are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val search = ShadowDialog.getLatestDialog().window!!.decorView
        search.findViewById<EditText>(R.id.jobs_search_edittext).setText("pump")
        waitUntil("the result") { find(search, "Pump maintenance") != null }
        // A job whose name lacks the search term must not be in the results.
        assertEquals(null, find(search, "Collect empty bottles"))
        var row = find(search, "Pump maintenance")!!
        while ((row.parent as View) !is RecyclerView) row = row.parent as View
        row.performClick()
        // A click on a search result opens the job screen with a plain start, not a start for a
        // result.
        assertEquals(JobActivity::class.java.name, shadowOf(jobs).nextStartedActivity.component!!.className)
    }

    @Test
    fun sortingByStatusReordersTheTabAndIsKeptForIt() {
        val jobs = openJobs(JobsActivity.JobsTab.Tomorrow)
        // True only when both jobs are listed and Inspect valves comes first: indexOf gives -1 for
        // a missing job, and the range 0 until -1 is empty; for example, [Inspect valves, X,
        // Replace filter] gives 0 in 0 until 2, which is true.
        val byHour = { it: List<String?> -> it.indexOf("Inspect valves") in 0 until it.indexOf("Replace filter") }
        explained({ shownJobs(jobs).toString() }) { waitUntil("tomorrow's jobs by hour") { byHour(shownJobs(jobs)) } }
        shownList(jobs).findViewById<View>(R.id.sort_button).performClick()
        jobs.supportFragmentManager.executePendingTransactions()
        val sheet = jobs.supportFragmentManager.findFragmentByTag("jobs_lib_sorting_bottom_sheet_dialog_fragment") as DialogFragment
        // Picking the status row of the sorting sheet switches this tab to sorting by status.
        sheet.requireView().findViewById<View>(R.id.status_layout).performClick()
        val byStatus = { it: List<String?> -> it.indexOf("Replace filter") in 0 until it.indexOf("Inspect valves") }
        waitUntil("the jobs by status") { byStatus(shownJobs(jobs)) }

        // A second jobs screen for the same tab shows whether the chosen sorting was stored rather
        // than only held by the first screen.
        val again = Robolectric.buildActivity(JobsActivity::class.java, JobsActivity.intent(app, JobsActivity.JobsTab.Tomorrow, true)).setup().get()
        // A late list update can leave the sort row just above the visible part: the user scrolls up to it.
        val scrollUp = { shownList(again).findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0) }
        waitUntil("the kept sorting") { scrollUp(); byStatus(shownJobs(again)) && find(shownList(again), "Ordered by status") != null }

        // The list's jobs may come before its statuses: the jobs are sorted again when the statuses arrive.
        val adapter = shownList(again).findViewById<RecyclerView>(R.id.recyclerView).adapter as JobsAdapter
        // The statuses are saved so that they can be put back after the adapter has been emptied
        // of them.
        val statuses = adapter.getJobStatuses().values.toList()
        val jobItems = adapter.items.filterIsInstance<Item.JobItem>()
        adapter.setJobStatuses(emptyList())
        // Reversed jobs without statuses sit in the wrong order, so only a new sort when the
        // statuses arrive can restore the status order checked below.
        adapter.setData(jobItems.reversed())
        adapter.setJobStatuses(statuses)
        assertTrue(shownJobs(again).toString(), byStatus(shownJobs(again)))
    }

    @Test
    fun draggedJobKeepsItsNewPlace() {
        val jobs = openJobs(JobsActivity.JobsTab.WithoutDate)
        val recycler = shownList(jobs).findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = recycler.adapter as JobsAdapter
        // The item view of the last job in the adapter, or null while that row is not laid out.
        val lowerRow = { recycler.findViewHolderForAdapterPosition(adapter.items.indexOfLast { it is Item.JobItem })?.itemView }
        // The drag needs two jobs, their statuses, and a lower row with real height, since the
        // move distances are computed from that height.
        waitUntil("the undated jobs") { shownJobs(jobs).size == 2 && adapter.getJobStatuses().isNotEmpty() && (lowerRow()?.height ?: 0) > 0 }
        val before = shownJobs(jobs)
        val lower = lowerRow()!!
        val handle = lower.findViewById<View>(R.id.job_item_drag)
        // The drag handle's bounds converted into the RecyclerView's coordinates, because the
        // touches are sent to the RecyclerView.
        val at = android.graphics.Rect().also { handle.getDrawingRect(it); recycler.offsetDescendantRectToMyCoords(handle, it) }
        val (x, y) = at.exactCenterX() to at.exactCenterY()
        touch(recycler, MotionEvent.ACTION_DOWN, x, y)
        // Moves up in four equal steps to the height of the row plus 10 pixels; with a row 100
        // high, the steps are 27.5, 55, 82.5 and 110 above the start, so the lower row passes the
        // upper one.
        for (step in 1..4) touch(recycler, MotionEvent.ACTION_MOVE, x, y - step * (lower.height + 10) / 4f)
        touch(recycler, MotionEvent.ACTION_UP, x, y - lower.height - 10)
        // With two jobs, a successful drag swaps them, so the new order is the old one reversed.
        waitUntil("the dragged order") { shownJobs(jobs) == before.reversed() }

        // Advances the clock a second before a new screen reads the stored order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val again = Robolectric.buildActivity(JobsActivity::class.java, JobsActivity.intent(app, JobsActivity.JobsTab.WithoutDate, true)).setup().get()
        waitUntil("the kept order") { shownJobs(again) == before.reversed() }
    }

    @Test
    fun swipingTheListDownFetchesTheJobsAgain() {
        val jobs = openJobs(JobsActivity.JobsTab.Previous)
        waitUntil("the jobs") { "Collect empty bottles" in shownJobs(jobs) }
        // Renaming the job on the server only makes a refetch visible, since the list still shows
        // the old name.
        serverJob(703).addProperty("objective", "Collect empty crates")
        val swipe = shownList(jobs).findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val x = swipe.width / 2f
        touch(swipe, MotionEvent.ACTION_DOWN, x, 10f)
        // Pulls down from 10 to 400 pixels in three moves, enough to arm the refresh when the
        // finger lifts.
        for (y in listOf(40f, 200f, 400f)) touch(swipe, MotionEvent.ACTION_MOVE, x, y)
        // Robolectric draws no frames, so the spinner's animation, whose end asks for the refresh, is drawn here at the clock's time
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(swipe.width, swipe.height, android.graphics.Bitmap.Config.ARGB_8888))
        // View's non-public draw(Canvas, ViewGroup, long) draws a child as its parent would at a
        // given drawing time, which steps the child's animation to that time.
        val drawAt = View::class.java.getDeclaredMethod("draw", android.graphics.Canvas::class.java, ViewGroup::class.java, Long::class.javaPrimitiveType)
            .apply { isAccessible = true }
        // The spinner is taken as the first ImageView child of the SwipeRefreshLayout.
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.first { it is android.widget.ImageView }
        // The lift is sent without idling, so the spinner is drawn at the lift time before the
        // clock moves on.
        touch(swipe, MotionEvent.ACTION_UP, x, 400f, idle = false)
        drawAt.invoke(spinner, canvas, swipe, SystemClock.uptimeMillis())
        explained({ "refreshing ${swipe.isRefreshing} ${spinner.animation?.let { "${it.hasStarted()}/${it.hasEnded()}/${it.startTime}" }} ${spinner.top} ${SystemClock.uptimeMillis()} " + off { AppDb.getInstance(app).jobsDao().getAll().joinToString { "${it.id}=${it.objective}" } } }) {
            waitUntil("the fetched job") {
                // Each poll moves the clock 100 ms and draws again, so the spinner's animation can
                // reach its end and the fetch can start.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                drawAt.invoke(spinner, canvas, swipe, SystemClock.uptimeMillis())
                "Collect empty crates" in shownJobs(jobs)
            }
        }
        // The spinner must also stop once the fetch has been shown.
        waitUntil("the spinner to stop") { !swipe.isRefreshing }
    }

    @Test
    fun jobFormIsFilledFromTheJobBeforeTheJobCanBeCompleted() {
        val (_, job) = openJobFrom(openJobs(JobsActivity.JobsTab.NextTwoWeeks), "Filter check-up")
        val root = job.window.decorView
        waitUntil("the job's form") { find(root, "Filter note") != null }
        waitUntil("the statuses") { find(root, "Completed") != null }
        var completed = find(root, "Completed")!!
        // Climbs to the status view that holds the disabled layer; the layer being shown means
        // Completed cannot be chosen yet.
        while (completed.findViewById<View>(R.id.status_disabled_layer) == null) completed = completed.parent as View
        assertTrue(completed.findViewById<View>(R.id.status_disabled_layer).isShown)

        click(root, "Filter note")
        // The location permission the job screen asks for comes first
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        waitUntil("the form screen") {
            // Drains the queued for-result starts and keeps the first that names a component, so
            // the permission request queued before it is skipped.
            request = generateSequence { shadowOf(job).nextStartedActivityForResult }.firstOrNull { it.intent.component != null }
            request != null
        }
        val form = request!!
        assertEquals(FormActivity2::class.java.name, form.intent.component!!.className)
        val wizard = Robolectric.buildActivity(FormActivity2::class.java, form.intent).setup().get()
        val next = wizard.findViewById<Button>(R.id.btnNext)
        waitUntil("the question") { find(wizard.window.decorView, "Filter serial") != null }
        wizard.findViewById<EditText>(R.id.edtInput).setText("F-123")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        next.performClick()
        // The button's text turns into the finish string on the review page, after the last
        // question.
        waitUntil("the review page") { next.text.toString() == app.getString(R.string.finish) }
        next.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the filled form") { wizard.isFinishing }
        // Handing the form's result to the job screen is what unlocks Completed.
        shadowOf(job).receiveResult(form.intent, shadowOf(wizard).resultCode, shadowOf(wizard).resultIntent)

        waitUntil("the completion unlocked") { !completed.findViewById<View>(R.id.status_disabled_layer).isShown }
        click(root, "Filter note")
        // A second click on a filled form warns that it is already filled instead of opening it
        // again.
        waitUntil("the question to fill again") { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.message?.toString()?.contains("already filled") == true }
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        click(root, "Completed")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The job's completion is uploaded first; the filled form is checked in a separate wait
        // below.
        explained({ diagnosis() }) { waitUntil("the upload") { runQueuedWork(); serverJob(709).get("status").asLong == 1L } }
        waitUntil("the form's upload") {
            runQueuedWork()
            // A completed form counts only if its JSON text holds both the answer given and the
            // job's id.
            server.data().getAsJsonArray("clients")[0].asJsonObject.getAsJsonArray("completedForms").any { "F-123" in it.toString() && "709" in it.toString() }
        }
    }

    @Test
    fun editedJobIsShownAndUploadedUnderItsNewName() {
        val (_, job) = openJobFrom(openJobs(JobsActivity.JobsTab.NextTwoWeeks), "Install dispenser")
        waitUntil("the job") { job.findViewById<TextView>(R.id.job_objective).text.toString() == "Install dispenser" }
        // The edit action starts NewJobActivity for a result, filled with this job's data.
        shadowOf(job).clickMenuItem(R.id.action_edit_job)
        val request = shadowOf(job).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(NewJobActivity::class.java, request.intent).setup().get()
        val root = edit.window.decorView
        val name = edit.findViewById<EditText>(R.id.edtJobName)
        // The edit form must show the current name and the required custom field before they are
        // changed.
        waitUntil("the job to edit") { name.text.toString() == "Install dispenser" && find(root, "Order number *") != null }
        name.setText("Install two dispensers")
        (find(root, "Order number *")!!.parent as View).findViewById<EditText>(R.id.custom_field_value).setText("D-3")
        shadowOf(edit).clickMenuItem(R.id.action_save_job)
        explained({ texts(root).toString() + " " + ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } }) {
            waitUntil("the saved job") { edit.isFinishing }
        }
        // The edit screen's result lets the job screen show the new name without being reopened.
        shadowOf(job).receiveResult(request.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        waitUntil("the new name") { job.findViewById<TextView>(R.id.job_objective).text.toString() == "Install two dispensers" }
        waitUntil("the upload") { runQueuedWork(); serverJob(705).get("objective").asString == "Install two dispensers" }
    }

    @Test
    fun newJobTakesItsRecurrenceUsersFormsAndItemsFromThePickers() {
        val form = openNewJob()
        val root = form.window.decorView
        val fragments = form.supportFragmentManager
        form.findViewById<EditText>(R.id.edtJobName).setText("Weekly refill")
        waitUntil("the custom fields") { find(root, "Order number *") != null }
        (find(root, "Order number *")!!.parent as View).findViewById<EditText>(R.id.custom_field_value).setText("C-1")

        form.findViewById<View>(R.id.new_job_type).performClick()
        // Picks the type at index 2 of the alert's list, which the next line expects to be
        // Maintenance.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        waitUntil("the type") { form.findViewById<TextView>(R.id.new_job_type).text.toString() == "Maintenance" }
        form.findViewById<View>(R.id.new_job_status).performClick()
        fragments.executePendingTransactions()
        click(fragments.findFragmentByTag(SelectJobStatusDialogFragment.TAG)!!.requireView(), "On the way")
        waitUntil("the status") { form.findViewById<TextView>(R.id.new_job_status).text.toString() == "On the way" }
        val tomorrow = org.joda.time.LocalDate.now().plusDays(1)
        form.findViewById<View>(R.id.new_job_date).performClick()
        (ShadowDialog.getLatestDialog() as android.app.DatePickerDialog).apply {
            // Joda months count from 1 and DatePicker months from 0, hence the minus one: for a
            // day in March, monthOfYear is 3 and the picker gets 2.
            updateDate(tomorrow.year, tomorrow.monthOfYear - 1, tomorrow.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        form.findViewById<View>(R.id.new_job_start_time).performClick()
        (ShadowDialog.getLatestDialog() as android.app.TimePickerDialog).apply {
            updateTime(11, 0)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }

        form.findViewById<View>(R.id.new_job_recurrence).performClick()
        fragments.executePendingTransactions()
        val choices = fragments.fragments.filterIsInstance<RecurrenceDialog>().single().dialog as androidx.appcompat.app.AlertDialog
        // Picks the recurrence option at list position 2; the upload is later expected to carry a
        // frequency of "3".
        choices.listView.performItemClick(null, 2, 2)
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Any label other than the no-repeat text shows that a recurrence was applied.
        waitUntil("the recurrence") { form.findViewById<TextView>(R.id.new_job_recurrence).text.toString() != app.getString(R.string.do_not_repeat) }

        form.findViewById<View>(R.id.new_job_assigned_users).performClick()
        fragments.executePendingTransactions()
        val users = fragments.findFragmentByTag(SelectMultipleUsersDialogFragment.TAG)!!.requireView()
        click(users, "Luis Herrera")
        users.findViewById<Button>(R.id.select_users_button).performClick()
        waitUntil("the users") { "Luis Herrera" in form.findViewById<TextView>(R.id.new_job_assigned_users).text.toString() }

        form.findViewById<View>(R.id.new_job_add_forms).performClick()
        fragments.executePendingTransactions()
        val forms = fragments.findFragmentByTag(SelectFormsDialogFragment.TAG)!!.requireView()
        click(forms, "Delivery receipt")
        // The forms picker confirms through its toolbar's OK action, not through a button.
        forms.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_ok, 0)
        waitUntil("the chosen form") { find(form.findViewById(R.id.new_job_forms), "Delivery receipt") != null }

        form.findViewById<View>(R.id.new_job_items).performClick()
        fragments.executePendingTransactions()
        fragments.findFragmentByTag(JobItemsDialogFragment.TAG)!!.requireView().findViewById<Toolbar>(R.id.toolbar)
            .menu.performIdentifierAction(R.id.action_add, 0)
        fragments.executePendingTransactions()
        click(fragments.findFragmentByTag("JobItemSearchProductDialogFragment")!!.requireView(), "Water 20L P-100")
        fragments.executePendingTransactions()
        val item = fragments.findFragmentByTag(unnamed.NewItemFragment.TAG)!!.requireView()
        item.findViewById<EditText>(R.id.item_quantity).setText("3")
        item.findViewById<View>(R.id.item_save_button).performClick()
        // The items button's label counts the job's items and should read the one-item text.
        waitUntil("the item") { form.findViewById<Button>(R.id.new_job_items).text.toString() == app.getString(R.string.jobs_lib_items_count, 1) }

        shadowOf(form).clickMenuItem(R.id.action_save_job)
        explained({ texts(root).toString() + " " + ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } }) {
            waitUntil("the saved job") { form.isFinishing }
        }
        val sent = { server.data().getAsJsonArray("clients")[0].asJsonObject.getAsJsonArray("jobs")
            .map { it.asJsonObject }.firstOrNull { it.get("objective").asString == "Weekly refill" } }
        waitUntil("the upload") { runQueuedWork(); sent() != null }
        val job = sent()!!
        assertEquals(job.toString(), 2L to 1024L, job.get("job_type_id").asLong to job.get("status").asLong)
        // Tomorrow at 11:00 local time converted to UTC; the upload is expected to carry the start
        // in UTC, so at UTC-6 it reads 17:00.
        val start = tomorrow.toLocalDateTime(org.joda.time.LocalTime(11, 0)).toDateTime().withZone(org.joda.time.DateTimeZone.UTC)
        // The date and time are joined and matched by prefix to the minute, so a seconds part in
        // the time does not matter.
        assertTrue(job.toString(), "${job.get("start_date").asString} ${job.get("start_time").asString}".startsWith(start.toString("yyyy-MM-dd HH:mm")))
        assertEquals(job.toString(), "3", job.get("recurrence_frequency").asString)
        assertEquals(job.toString(), listOf(1002L), job.getAsJsonArray("assigned_user_ids").map { it.asLong })
        assertEquals(job.toString(), listOf(502L), job.getAsJsonArray("form_ids").map { it.asLong })
        val sentItem = job.getAsJsonArray("items").single().asJsonObject
        assertEquals(job.toString(), "Water 20L" to 3, sentItem.get("description").asString to sentItem.get("quantity").asInt)
    }
}
