package info.obvobex.startrackwebservices

import android.app.AlertDialog
import android.app.Service
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import info.obvobex.lib.jobs.JobActivity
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

    /** Runs [block] off the main thread, as Room asks, and returns its result. */
    private fun <T> off(block: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().submit(java.util.concurrent.Callable { block() }).get()

    /** Runs the queued work as if its constraints (network) were met (off the main thread: the workers use Room). */
    private fun runQueuedWork() = off {
        val query = WorkQuery.Builder.fromStates(listOf(WorkInfo.State.ENQUEUED)).build()
        WorkManager.getInstance(app).getWorkInfos(query).get()
            .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
    }

    private fun explained(what: () -> String, block: () -> Unit) = try { block() } catch (e: IllegalStateException) {
        throw AssertionError(e.message + ": " + what(), e)
    }

    private fun diagnosis(): String = off { AppDb.getInstance(app).jobsDao().getAll().joinToString { "${it.localId}/${it.id}/${it.status}/${it.pendingUpdate}" } +
        " work: " + WorkManager.getInstance(app).getWorkInfos(WorkQuery.Builder.fromStates(WorkInfo.State.values().toList()).build()).get()
            .joinToString { "${it.tags}=${it.state}" } + " alert: " + ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } }

    /** Logs in as the login screen does, opens the main screen and runs the downloads it starts. */
    private fun logInAndDownload() {
        app.api.sendLoginRequest("demo", "ana", "secret1")
        app.preferences = app.api.preferences
        app.api.fsUpdate(app)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
    }

    /** The jobs screen as the settings tab opens it (on today's jobs). */
    private fun openJobs(tab: JobsActivity.JobsTab = JobsActivity.JobsTab.Today): JobsActivity {
        logInAndDownload()
        return Robolectric.buildActivity(JobsActivity::class.java,
            JobsActivity.intent(app, tab, true)).setup().get()
    }

    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    private fun serverJob(id: Long): JsonObject = server.data().getAsJsonArray("clients")[0].asJsonObject
        .getAsJsonArray("jobs").map { it.asJsonObject }.first { it.get("id").asLong == id }

    /** Opens the given job of today's list as a click on it does. */
    private fun openJob(objective: String): JobActivity = openJobFrom(openJobs(), objective).second

    /** The request that a click on the job of the list starts, and the job screen it opens. */
    private fun openJobFrom(jobs: JobsActivity, objective: String): Pair<android.content.Intent, JobActivity> {
        val root = jobs.window.decorView
        waitUntil("the jobs") { find(root, objective) != null }
        var row = find(root, objective)!!
        while ((row.parent as View) !is RecyclerView) row = row.parent as View
        row.performClick()
        val intent = shadowOf(jobs).nextStartedActivityForResult.intent
        return intent to Robolectric.buildActivity(JobActivity::class.java, intent).setup().get()
    }

    @Test
    fun myJobsAreListedByPeriodWithTheirCounts() {
        val jobs = openJobs()
        val tabs = jobs.findViewById<TabLayout>(R.id.tabs)
        waitUntil("the counts") { tabs.tabCount == 5 && tabs.getTabAt(1)!!.text.toString() == "Today (1)" }
        assertEquals(listOf("Previous (1)", "Today (1)", "Tomorrow (1)"), (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("Without date", tabs.getTabAt(4)!!.text.toString())
        val shown = texts(jobs.window.decorView)
        assertEquals(true, "Deliver water to Central Office" in shown)
        assertFalse("Luis' route check" in shown)
    }

    @Test
    fun openedJobShowsItsDetailsAndChangesItsStatusOnTheServer() {
        val job = openJob("Deliver water to Central Office")
        val root = job.window.decorView
        waitUntil("the job") { job.findViewById<TextView>(R.id.job_objective).text.toString() == "Deliver water to Central Office" }
        waitUntil("the custom fields") { "A-17" in texts(root) }
        assertEquals("Ring at the loading dock", job.findViewById<TextView>(R.id.job_description).text.toString())

        waitUntil("the statuses") { find(root, "On the way") != null }
        var status = find(root, "On the way")!!
        while (!status.hasOnClickListeners()) status = status.parent as View
        status.performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Change the status to On the way?", shadowOf(confirm).message.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        explained({ diagnosis() }) { waitUntil("the upload") { runQueuedWork(); serverJob(701).get("status").asLong == 1024L } }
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
        waitUntil("the job's screen to close") { job.isFinishing }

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
        job.supportFragmentManager.executePendingTransactions()
        val sheet = job.supportFragmentManager.findFragmentByTag("jobs_lib_contact_bottom_sheet")!!
        sheet.requireView().findViewById<View>(R.id.call_layout).performClick()
        val call = shadowOf(job).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_DIAL, call.action)
        assertEquals("tel:+50222223333", call.dataString)
    }

    @Test
    fun jobItemsAreListed() {
        val job = openJob("Deliver water to Central Office")
        val button = job.findViewById<Button>(R.id.job_items)
        waitUntil("the job") { button.isShown && button.hasOnClickListeners() }
        button.performClick()
        job.supportFragmentManager.executePendingTransactions()
        val items = { (job.supportFragmentManager.findFragmentByTag(JobItemsDialogFragment.TAG) as JobItemsDialogFragment?)?.view
            ?.apply { measure(1080, 1920); layout(0, 0, 1080, 1920) } }
        explained({ items()?.let { texts(it) }.toString() }) { waitUntil("the items") { items()?.let { "Water 20L" in texts(it) } == true } }
    }

    @Test
    fun newJobChecksItsRequiredCustomFieldAndIsUploaded() {
        val jobs = openJobs()
        val fab = jobs.findViewById<View>(R.id.fab)
        waitUntil("the add button") { fab.isShown }
        fab.performClick()
        val form = Robolectric.buildActivity(NewJobActivity::class.java, shadowOf(jobs).nextStartedActivityForResult.intent)
            .setup().get()
        val root = form.window.decorView
        form.findViewById<EditText>(R.id.edtJobName).setText("Refill cooler")
        explained({ texts(root).toString() }) { waitUntil("the custom fields") { find(root, "Order number *") != null } }
        shadowOf(form).clickMenuItem(R.id.action_save_job)
        val missing = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(missing).message.toString(), "Order number" in shadowOf(missing).message.toString())
        missing.dismiss()

        (find(root, "Order number *")!!.parent as View).findViewById<EditText>(R.id.custom_field_value).setText("B-9")
        shadowOf(form).clickMenuItem(R.id.action_save_job)
        waitUntil("the saved job") { form.isFinishing }
        waitUntil("the upload") {
            runQueuedWork()
            server.data().getAsJsonArray("clients")[0].asJsonObject.getAsJsonArray("jobs")
                .any { it.asJsonObject.get("objective").asString == "Refill cooler" }
        }
        val sent = server.data().getAsJsonArray("clients")[0].asJsonObject.getAsJsonArray("jobs")
            .map { it.asJsonObject }.first { it.get("objective").asString == "Refill cooler" }
        assertEquals("B-9", sent.getAsJsonObject("custom_fields").get("Order number").asString)
    }

    @Test
    fun searchFindsJobsByNameAndOpensThem() {
        val jobs = openJobs()
        waitUntil("the jobs") { find(jobs.window.decorView, "Deliver water to Central Office") != null }
        shadowOf(jobs).clickMenuItem(R.id.jobs_search)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val search = ShadowDialog.getLatestDialog().window!!.decorView
        search.findViewById<EditText>(R.id.jobs_search_edittext).setText("pump")
        waitUntil("the result") { find(search, "Pump maintenance") != null }
        assertEquals(null, find(search, "Collect empty bottles"))
        var row = find(search, "Pump maintenance")!!
        while ((row.parent as View) !is RecyclerView) row = row.parent as View
        row.performClick()
        assertEquals(JobActivity::class.java.name, shadowOf(jobs).nextStartedActivity.component!!.className)
    }
}
