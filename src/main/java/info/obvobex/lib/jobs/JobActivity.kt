/*
 * Shows one job and lets the user act on it: change its status, call or message its contact, open
 * directions, edit it, and fill its forms. onCreate takes its modules from the application, sets
 * up two RecyclerView adapters, and observes the view model's LiveData, which feeds bindState,
 * bindStatuses and bindCustomFields. A status change is confirmed in a dialog and sent with the
 * last known location. The result returns as an update event, which sets the activity result and,
 * for a completion status, finishes the activity. A form launch records the form id in
 * fillingFormId, which survives recreation, so the returned responses can be stored against that
 * form.
 */
package info.obvobex.lib.jobs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.repository.FormsModule
import info.obvobex.formslib.wizard.FormActivity2
import info.obvobex.lib.analytics.AnalyticsModule
import info.obvobex.lib.analytics.AnalyticsRepository
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.jobs.adapters.FormsAdapter
import info.obvobex.lib.jobs.analytics.JobAnalytics
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.lib.jobs.repository.UpdateJobStatusResult
import info.obvobex.lib.jobs.ui.JobsContactBottomSheet
import info.obvobex.lib.log.LogModule
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert

import info.obvobex.lib.log.Logger

import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

/**
 * Returns false for a null or blank input, for a parse error, or for an empty national significant
 * number, and logs a warning in each case. For example, "  " fails before any parsing. A new
 * PhoneNumberUtil is created on every call.
 */
fun validatePhoneNumber(context: Context, phoneNumber: String?, logger: Logger? = null): Boolean {
    if(phoneNumber == null || phoneNumber.isBlank()) {
        logger?.w("Invalid phone number $phoneNumber")
        return false
    }


    // Only NumberParseException is caught here; any other exception from the library reaches the
    // caller.
    try {
        val phoneUtil = PhoneNumberUtil.createInstance(context)
        // Numbers without a country code are parsed as Guatemalan numbers
        val parsedPhone = phoneUtil.parse(phoneNumber, "GT")
        // The number is accepted as soon as it has significant digits; this check does not ask
        // whether the number is valid for its region.
        val valid = phoneUtil.getNationalSignificantNumber(parsedPhone).isNotBlank()
        if(!valid) {
            logger?.w("Invalid phone number $parsedPhone")
        }
        return valid
    }catch (e: NumberParseException) {
        logger?.w("Failed to parse phone number $phoneNumber", e)
        return false
    }
}

/**
 * A null or empty receiver gives the default colour resource without parsing. Otherwise
 * Color.parseColor is used, so "#FF0000" yields 0xFFFF0000. Any exception falls back to the
 * default colour; for example, a blank "  " is not empty, throws inside parseColor, and returns
 * the default.
 */
fun String?.parseColor(context: Context, @ColorRes defaultColorRes: Int = R.color.poi_without_group,
                       logger: Logger? = null): Int {
    return if(this == null || this.isEmpty())
        ContextCompat.getColor(context, defaultColorRes)
    else
        try {
            Color.parseColor(this)
        }catch (e: Exception) {
            logger?.w("Failed to parse color $this")
            ContextCompat.getColor(context, defaultColorRes)
        }
}

/**
 * One job: its details and place, its statuses (a completion status needs every form filled),
 * contact, items and forms. Opened by [Contract]; reports whether the job was completed.
 */
class JobActivity : AppCompatActivity(), JobStatusAdapter.JobStatusAdapterCallbacks,
    JobsContactBottomSheet.JobContactClickListener, FormsAdapter.OnFormClickedListener {

    /**
     * Opens a job by its local id; the output tells what was done to it.
     */
    class Contract : ActivityResultContract<Contract.Input, Contract.Output>() {
        /**
         * showSupervisorFields is also read back from the intent by updateJobsEditPermission, and
         * it is passed on to the edit contract.
         */
        data class Input(val jobLocalId: Long, val showSupervisorFields: Boolean = false)

        /**
         * Completed is set after a successful completion-workflow status, StatusChanged after any
         * other successful status change, and Edited after an edit returns a job id.
         */
        enum class Action { Completed, StatusChanged, Edited }

        /**
         * Every field is nullable because the returned intent may be absent. When the intent
         * exists but lacks the extra, jobLocalId is 0.
         */
        data class Output(val actionTaken: Action?, val jobLocalId: Long?, val jobObjective: String?)

        override fun createIntent(context: Context, input: Input): Intent =
            Intent(context, JobActivity::class.java)
                .putExtra(EXTRA_JOB, input.jobLocalId)
                .putExtra(EXTRA_SHOW_SUPERVISOR_FIELDS, input.showSupervisorFields)

        /**
         * resultCode is ignored. Action.valueOf throws if the stored name matches no constant. A
         * null action extra, which is what setActionResult(null, null) writes, gives a null
         * actionTaken.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Output = Output(
            intent?.getStringExtra(EXTRA_ACTION)?.let { Action.valueOf(it) },
            intent?.getLongExtra(EXTRA_JOB, 0L),
            intent?.getStringExtra(EXTRA_OBJECTIVE),
        )
    }

    companion object {
        /**
         * The same literal is read directly in updateJobsEditPermission, so a rename must change
         * both places.
         */
        private const val EXTRA_JOB = "extra_job"
        private const val EXTRA_SHOW_SUPERVISOR_FIELDS = "extra_show_supervisor_fields"
        private const val EXTRA_ACTION = "extra_action"
        private const val EXTRA_OBJECTIVE = "extra_objective"
        /**
         * This request code is checked in onRequestPermissionsResult to ignore other permission
         * results.
         */
        private const val REQUEST_LOCATION = 1
        /**
         * This key saves and restores fillingFormId across recreation.
         */
        private const val STATE_FILLING_FORM_ID = "state_filling_form_id"
    }

    /**
     * Assigned in onCreate from the application. It is internal so that launchFormClientCoroutine,
     * in another file, can read it.
     */
    internal lateinit var formsModule: FormsModule
    /**
     * Assigned in onCreate before updateJobsEditPermission runs, because that function reads its
     * preferences.
     */
    internal lateinit var authApiClient: AuthApiClient
    /**
     * Read by onCreateOptionsMenu to show the edit item. updateJobsEditPermission sets it and then
     * invalidates the menu so the value is applied.
     */
    internal var hasJobsEditPermission = false
    /**
     * Stays null when the application is not an AnalyticsModule, and every event call is then
     * skipped.
     */
    private var analyticsRepository: AnalyticsRepository? = null
    private lateinit var viewModel: JobViewModel
    private lateinit var statusAdapter: JobStatusAdapter
    /**
     * The activity is passed as the click listener, so onFormClicked receives taps on the forms.
     */
    private val formsAdapter = FormsAdapter(this)
    /**
     * This is 0 when the launching intent carries no job extra.
     */
    private var jobLocalId = 0L
    private var showSupervisorFields = false
    /**
     * Holds the server id of the form being filled. It is set in startFormClientActivity just
     * before launch and read when the form result returns. It is saved in onSaveInstanceState so
     * the activity can be recreated while the form is open.
     */
    private var fillingFormId = 0L

    /**
     * Registered during field initialisation, before the activity starts, as
     * registerForActivityResult requires. Only RESULT_OK with data is handled. If the responses
     * extra is missing, the callback returns without storing anything or logging analytics. A
     * missing name becomes "", a missing timestamp becomes the current time, and a missing pending
     * form id becomes 0.
     */
    private val formRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            val responses = data.getStringExtra(FormActivity2.EXTRA_RESPONSES) ?: return@registerForActivityResult
            viewModel.storeFormResult(
                responses,
                fillingFormId,
                data.getStringExtra(FormActivity2.NAME) ?: "",
                data.getLongExtra(FormActivity2.TIMESTAMP, System.currentTimeMillis()),
                data.getLongExtra(FormActivity2.EXTRA_PENDING_FORM_ID, 0L),
            )
            analyticsRepository?.logEvent(JobAnalytics.Event.JOB_FORM_FILLED)
        }
    }

    /**
     * A null localId means the edit returned no job, and nothing happens. Otherwise the result
     * becomes Edited and the job is reloaded so the screen shows the changes.
     */
    private val editRequest = registerForActivityResult(NewJobActivity.CreateOrEditJobContract()) { localId ->
        if (localId != null) {
            analyticsRepository?.logEvent(JobAnalytics.Event.JOB_EDITED)
            setActionResult(Contract.Action.Edited, null)
            viewModel.loadJob(this, jobLocalId)
        }
    }

    /**
     * Order matters here. The modules must be assigned before updateJobsEditPermission reads
     * authApiClient. viewModel must exist before requestLocation, which may call setLocation.
     * statusAdapter must exist before bindState reads its items. A missing FormsModule or
     * AuthApiClient throws IllegalArgumentException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.jobs_lib_activity_job)
        formsModule = application as? FormsModule
            ?: throw IllegalArgumentException("Must implement ${FormsModule::class.simpleName} in your application class")
        authApiClient = application as? AuthApiClient
            ?: throw IllegalArgumentException("Must implement ${AuthApiClient::class.simpleName} in your application class")
        analyticsRepository = (application as? AnalyticsModule)?.analyticsRepository
        jobLocalId = intent.getLongExtra(EXTRA_JOB, 0L)
        showSupervisorFields = intent.getBooleanExtra(EXTRA_SHOW_SUPERVISOR_FIELDS, false)
        fillingFormId = savedInstanceState?.getLong(STATE_FILLING_FORM_ID, 0L) ?: 0L
        // A result is written straight away, so even an immediate exit returns RESULT_OK with the
        // job id and no action. viewModel is not assigned yet at this point, which setActionResult
        // guards against.
        setActionResult(null, null)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        statusAdapter = JobStatusAdapter(this, this)
        findViewById<RecyclerView>(R.id.job_statuses).apply {
            layoutManager = LinearLayoutManager(this@JobActivity)
            adapter = statusAdapter
        }
        findViewById<RecyclerView>(R.id.job_forms).apply {
            layoutManager = LinearLayoutManager(this@JobActivity)
            adapter = formsAdapter
        }

        viewModel = getViewModel()
        viewModel.state.observe(this) { bindState(it) }
        viewModel.statusState.observe(this) { bindStatuses(it) }
        viewModel.customFields.observe(this) { bindCustomFields(it) }
        viewModel.jobTypeName.observe(this) { name ->
            findViewById<TextView>(R.id.job_type).apply {
                text = name
                visibility = if (name.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        }
        // Null events are filtered out. Each real event goes to onJobUpdated.
        viewModel.updateEvent.observe(this) { event -> event?.let { onJobUpdated(it) } }

        updateJobsEditPermission()
        requestLocation()
        // The job is loaded after the permission and location steps, so a location can already be
        // set on the view model when the load starts.
        viewModel.loadJob(this, jobLocalId)
        analyticsRepository?.logEvent(JobAnalytics.Event.JOB_OPENED)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(STATE_FILLING_FORM_ID, fillingFormId)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.jobs_lib_job_menu, menu)
        // The edit item is shown only when permitted. invalidateOptionsMenu in
        // updateJobsEditPermission makes this run again with the current flag.
        menu.findItem(R.id.action_edit_job).isVisible = hasJobsEditPermission
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        R.id.action_edit_job -> {
            editRequest.launch(NewJobActivity.CreateOrEditJobContract.Input.Edit(jobLocalId, showSupervisorFields))
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * The progress and error views are updated even while there is no job. Without a job the
     * method returns there, and the earlier job fields stay as they were. The click listeners are
     * set again on each bind, so they use the latest job and state.
     */
    private fun bindState(state: JobState) {
        findViewById<ProgressBar>(R.id.job_progress).visibility = if (state.isLoading) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.job_error).apply {
            text = state.errorMessage
            visibility = if (state.errorMessage != null) View.VISIBLE else View.GONE
        }
        val job = state.job ?: return
        findViewById<TextView>(R.id.job_objective).text = job.objective
        showText(R.id.job_description, job.description)
        showText(R.id.job_schedule, scheduleText(job))
        showText(R.id.job_recurrence, job.recurrence.getRecurrenceText(this))
        showText(R.id.job_assigned_users, state.assignedUsersText)
        showText(R.id.job_poi, state.poi?.name)
        state.poi?.let {
            // The group colour string is parsed with a fallback. For example, a null or malformed
            // colour gives R.color.poi_without_group.
            findViewById<TextView>(R.id.job_poi).setTextColor(state.poiGroupColor.parseColor(this, R.color.poi_without_group, logger()))
        }
        showText(R.id.job_address, job.address)
        showText(R.id.job_contact_name, job.contactName)
        showText(R.id.job_contact_phone, job.contactPhone)
        showText(R.id.job_contact_email, job.contactEmail)
        findViewById<TextView>(R.id.job_contact_phone).setOnClickListener { showContactOptions(job) }
        findViewById<TextView>(R.id.job_contact_email).setOnClickListener { sendEmail(job.contactEmail) }
        findViewById<Button>(R.id.job_directions).apply {
            // Directions are offered when the job has either a point of interest or a non-blank
            // address.
            visibility = if (state.poi != null || !job.address.isNullOrBlank()) View.VISIBLE else View.GONE
            setOnClickListener { openDirections(state) }
        }
        findViewById<Button>(R.id.job_items).apply {
            visibility = if (job.items.isEmpty()) View.GONE else View.VISIBLE
            // The count text is set even when the button is hidden for an empty list.
            text = getString(R.string.jobs_lib_items_count, job.items.size)
            setOnClickListener {
                JobItemsDialogFragment.newInstance(job.items).show(supportFragmentManager, JobItemsDialogFragment.TAG)
            }
        }
        findViewById<View>(R.id.job_forms_title).visibility = if (state.forms.isEmpty()) View.GONE else View.VISIBLE
        formsAdapter.setForms(state.forms)
        // The form flags come from the statuses the adapter holds now, keyed by id. bindStatuses
        // recomputes them from the newest status list, so the later of the two binds decides the
        // flags.
        formsAdapter.setFlags(job.isActive(statusAdapter.items().associateBy { it.id }))
    }

    /**
     * Returns null when there is no start day, and only the day when there is no start time.
     * Otherwise it returns the day followed by a 12-hour time or time range, such as "…, 09:30 AM
     * - 11:00 AM".
     */
    private fun scheduleText(job: Job): String? {
        val day = job.startDay ?: return null
        val start = job.startDateTime ?: return day.toString("EEEE dd MMM yyyy")
        val end = job.endDateTime
        val time = if (end != null) "${start.toString("hh:mm a")} - ${end.toString("hh:mm a")}" else start.toString("hh:mm a")
        return "${day.toString("EEEE dd MMM yyyy")}, $time"
    }

    /**
     * The text is always assigned. The view is hidden when that text is null or blank.
     */
    private fun showText(id: Int, text: String?) {
        findViewById<TextView>(id).apply {
            this.text = text
            visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Loading emissions are ignored entirely, so the previous status list stays visible until data
     * arrives. The form flags are recomputed only if a job has already been loaded.
     */
    private fun bindStatuses(state: JobStatusState) {
        if (state.isLoading) return
        statusAdapter.setData(state.jobStatuses)
        statusAdapter.enableCompletionStatuses(state.completionStatusesState)
        state.status?.let { statusAdapter.setCurrentStatus(it) }
        viewModel.state.value?.job?.let { job ->
            formsAdapter.setFlags(job.isActive(state.jobStatuses.associateBy { it.id }))
        }
    }

    /**
     * The rows are rebuilt from scratch on each emission, in the map's iteration order. An empty
     * map hides the container.
     */
    private fun bindCustomFields(fields: Map<String, String>) {
        val container = findViewById<LinearLayout>(R.id.job_custom_fields)
        container.removeAllViews()
        fields.forEach { (name, value) ->
            val row = LayoutInflater.from(this).inflate(R.layout.jobs_lib_custom_field_row, container, false)
            row.findViewById<TextView>(R.id.custom_field_name).text = name
            row.findViewById<TextView>(R.id.custom_field_text).text = value
            container.addView(row)
        }
        container.visibility = if (fields.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onJobStatusAutoSelected(jobStatus: JobStatus, position: Int) {
        findViewById<RecyclerView>(R.id.job_statuses).scrollToPosition(position)
    }

    /**
     * The location is read when the user confirms, and passed to the view model before
     * changeStatus, so the change uses it. Cancel does nothing.
     */
    override fun onJobStatusClicked(jobStatus: JobStatus) {
        alert {
            message = getString(R.string.jobs_lib_change_status_confirm, jobStatus.name)
            positiveButton(android.R.string.ok) {
                viewModel.setLocation(lastLocation())
                viewModel.changeStatus(jobStatus)
            }
            negativeButton(android.R.string.cancel) { }
        }.show()
    }

    private fun onJobUpdated(event: UpdateEvent) {
        // The event is marked handled before any branch runs, including the branch that finishes
        // the activity.
        viewModel.onUpdateEventHandled()
        when (event.updateJobStatusResult) {
            UpdateJobStatusResult.Success -> {
                analyticsRepository?.logEvent(
                    when {
                        event.jobStatus.isCompletionWorkFlow() -> JobAnalytics.Event.JOB_STATUS_COMPLETED
                        event.jobStatus.isCancellationWorkFlow() -> JobAnalytics.Event.JOB_STATUS_CANCELLED
                        else -> JobAnalytics.Event.JOB_STATUS_CHANGED
                    }
                )
                // A completed job returns Completed with its objective and closes the screen. Any
                // other status keeps the screen open and moves the selection to the new status.
                if (event.jobStatus.isCompletionWorkFlow()) {
                    setActionResult(Contract.Action.Completed, event.job.objective)
                    finish()
                } else {
                    setActionResult(Contract.Action.StatusChanged, null)
                    statusAdapter.setCurrentStatus(event.jobStatus.id, true)
                }
            }
            // The failure cases show an alert and leave the activity result unchanged.
            UpdateJobStatusResult.JobNotFound -> alert(CompleteJobResultNotFoundAlert).show()
            UpdateJobStatusResult.Failed -> alert(CompleteJobResultErrorAlert).show()
        }
    }

    /**
     * The result is always RESULT_OK, and each call replaces the previous one. For example, Edited
     * followed by a status change returns StatusChanged. When no objective is given, the loaded
     * job's objective is used. The isInitialized check covers the call made in onCreate before
     * viewModel is assigned.
     */
    private fun setActionResult(action: Contract.Action?, objective: String?) {
        setResult(
            Activity.RESULT_OK,
            Intent().putExtra(EXTRA_JOB, jobLocalId)
                .putExtra(EXTRA_ACTION, action?.name)
                .putExtra(EXTRA_OBJECTIVE, objective ?: (if (::viewModel.isInitialized) viewModel.state.value?.job?.objective else null))
        )
    }

    private fun showContactOptions(job: Job) {
        val phone = job.contactPhone
        // validatePhoneNumber returns false for null, so the non-null assertion below only runs
        // with a phone present. An invalid number shows an alert instead of the contact options.
        if (validatePhoneNumber(this, phone, logger())) {
            JobsContactBottomSheet.newInstance(phone!!).show(supportFragmentManager, "jobs_lib_contact_bottom_sheet")
        } else {
            alert { messageResource = R.string.jobs_lib_invalid_phone_number }.show()
        }
    }

    override fun onCallOptionSelected(dialog: Dialog?, phoneNumber: String) {
        analyticsRepository?.logEvent(JobAnalytics.Event.JOB_CALL_PHONE_PRESSED)
        // ACTION_DIAL opens the dialer with the number filled in, without placing the call.
        startIfPossible(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
    }

    override fun onWhatsAppOptionSelected(dialog: Dialog?, phoneNumber: String) {
        // Only digits are kept, so "+1 (555) 010-0000" becomes "15550100000" in the link path.
        val digits = phoneNumber.filter { it.isDigit() }
        startIfPossible(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits")))
    }

    private fun sendEmail(email: String?) {
        // A null or blank address does nothing.
        if (email.isNullOrBlank()) return
        startIfPossible(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
    }

    private fun openDirections(state: JobState) {
        analyticsRepository?.logEvent(JobAnalytics.Event.JOB_GET_DIRECTIONS_PRESSED)
        val poi = state.poi
        // A point of interest is opened by its coordinates, with its encoded name as the label.
        // Otherwise the encoded address is used as the search query.
        val uri = if (poi != null) Uri.parse("geo:0,0?q=${poi.latitude},${poi.longitude}(${Uri.encode(poi.name)})")
        else Uri.parse("geo:0,0?q=${Uri.encode(state.job?.address ?: "")}")
        startIfPossible(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * When no app can handle the intent, it is only logged, and the user sees nothing.
     */
    private fun startIfPossible(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            logger()?.w("No app for $intent", e)
        }
    }

    override fun onFormClicked(formId: Long, pendingForm: PendingFormOfJob?) {
        // The location is captured at the moment of the click. The launch runs in lifecycleScope,
        // so it is cancelled if the activity is destroyed.
        lifecycleScope.launch { launchFormClientCoroutine(pendingForm, lastLocation(), formId) }
    }

    /**
     * Opens the form for this job; a pending form is continued where it was left.
     */
    internal fun startFormClientActivity(def: FormDef, pendingForm: PendingFormOfJob?, location: Location?) {
        // Nothing launches until the job is loaded. fillingFormId is set before launch so that
        // formRequest stores the responses under this form.
        val job = viewModel.state.value?.job ?: return
        fillingFormId = def.id
        val intent = FormActivity2.intent(
            this, def,
            location = location,
            externalPhone = job.contactPhone?.takeIf { it.isNotBlank() }?.let { ExternalPhone(job.contactName ?: "", it) },
            contactEmail = job.contactEmail,
            jobId = job.localId,
            responsesStr = pendingForm?.responses,
            currentPage = pendingForm?.currentPage,
            pendingFormId = pendingForm?.id,
        )
        formRequest.launch(intent)
    }

    /**
     * Without permission the user is asked, and a grant is handled in onRequestPermissionsResult.
     * With permission, the location is sent to the view model at once.
     */
    private fun requestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
        } else {
            viewModel.setLocation(lastLocation())
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_LOCATION) return
        // firstOrNull treats an empty grantResults, as in an interrupted request, as a denial. If
        // the user can still be shown a rationale, a denial only leaves the location unset.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            viewModel.setLocation(lastLocation())
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Denied for good: the job needs the place where its status is changed
            alert {
                messageResource = R.string.jobs_lib_location_permission_required
                // Go to settings opens this app's system page. Cancel closes the job screen.
                positiveButton(R.string.go_to_settings, PermissionRequiredGoToSettings(this@JobActivity))
                negativeButton(android.R.string.cancel, PermissionRequiredFinish(this@JobActivity))
            }.show()
        }
    }

    internal fun goToSettings() {
        // The "package" URI points the settings screen at this application's details.
        startIfPossible(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    /**
     * Returns null without fine-location permission. Otherwise it tries the GPS provider's last
     * fix, then the network provider's. The fix can be old, or null when neither provider has one.
     * A SecurityException also yields null.
     */
    private fun lastLocation(): Location? {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * Null when the application is not a LogModule, so each logging call is skipped.
     */
    private fun logger() = (application as? LogModule)?.logger
}
