/*
 * Form screen for one job, new or existing, whose state lives in NewJobViewModel. onCreate wires
 * the views and subscribes to the model's LiveData. It then loads the job and fills the text
 * fields, schedule and custom fields. Dialogs and pickers report back through the listener
 * interfaces and write into the model, whose observers redraw the labels. Saving validates the
 * name and required custom fields, then lets the model store the job. It either shows the conflict
 * error or returns the local id to the caller.
 */
package info.obvobex.lib.jobs

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.provider.ContactsContract
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.lib.jobs.models.ContactInfo
import info.obvobex.lib.jobs.models.JobJsonSchemaItem
import info.obvobex.lib.jobs.models.Recurrence
import info.obvobex.lib.jobs.models.User
import info.obvobex.lib.jobs.repository.EditJobResult
import info.obvobex.lib.jobs.ui.CustomRecurrenceDialog
import info.obvobex.lib.jobs.ui.RecurrenceDialog
import info.obvobex.lib.jobs.ui.SelectJobStatusDialogFragment
import info.obvobex.lib.jobs.ui.SelectMultipleUsersDialogFragment
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.ui.SelectPoiFragment
import info.obvobex.locationrepository.PlainLocation
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime

/**
 * Creates a job or edits one: name, type, status, day and hours, recurrence, assignees, place,
 * contact, forms, items and custom fields. Saving checks for a job of the same name at the same
 * time and for an assignee's overlapping job.
 */
class NewJobActivity : AppCompatActivity(),
    RecurrenceDialog.RecurrenceDialogListener,
    CustomRecurrenceDialog.CustomRecurrenceDialogListener,
    SelectMultipleUsersDialogFragment.UsersSelectedListener,
    SelectFormsDialogFragment.FormsSelectedListener,
    DeletableFormsAdapter.RemoveFormListener,
    SelectPoiFragment.PoiSelectedListener,
    SelectJobStatusDialogFragment.JobStatusSelectedListener {

    /**
     * Opens the screen to create a job or to edit one; the output is the job's local id, or null
     * when nothing was saved.
     */
    class CreateOrEditJobContract : ActivityResultContract<CreateOrEditJobContract.Input, Long?>() {
        /**
         * showSupervisorFields travels in both cases; only Edit carries a job id.
         */
        sealed class Input(val showSupervisorFields: Boolean) {
            class Create(showSupervisorFields: Boolean = false) : Input(showSupervisorFields)
            class Edit(val jobLocalId: Long, showSupervisorFields: Boolean = false) : Input(showSupervisorFields)
        }

        /**
         * Create adds no id extra, so onCreate reads 0 and treats the screen as new; Edit with id
         * 42 puts 42, which onCreate keeps.
         */
        override fun createIntent(context: Context, input: Input): Intent =
            Intent(context, NewJobActivity::class.java)
                .putExtra(EXTRA_SHOW_SUPERVISOR_FIELDS, input.showSupervisorFields)
                .apply { if (input is Input.Edit) putExtra(EXTRA_JOB_LOCAL_ID, input.jobLocalId) }

        /**
         * Any result code other than RESULT_OK gives null; a RESULT_OK intent lacking the id extra
         * gives 0.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Long? =
            if (resultCode == Activity.RESULT_OK) intent?.getLongExtra(EXTRA_JOB_LOCAL_ID, 0L) else null
    }

    companion object {
        private const val EXTRA_JOB_LOCAL_ID = "extra_job_local_id"
        private const val EXTRA_SHOW_SUPERVISOR_FIELDS = "extra_show_supervisor_fields"
        /**
         * Request codes that onRequestPermissionsResult maps back to the action that needed the
         * permission.
         */
        private const val REQUEST_LOCATION = 1
        private const val REQUEST_CONTACTS = 2
    }

    /**
     * Assigned in onCreate; as a lateinit property, reading it earlier throws.
     */
    lateinit var newJobViewModel: NewJobViewModel
    private var showSupervisorFields = false
    /**
     * Removal taps come back through onFormRemoved, as this activity is the adapter's
     * RemoveFormListener.
     */
    private val formsAdapter = DeletableFormsAdapter(this)

    /**
     * Registered as a field initializer so the launcher exists before the activity is started, as
     * the Activity Result API requires.
     */
    private val pickContact = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            val contact = ContactInfo.getContactInfo(this, data)
            findViewById<EditText>(R.id.new_job_contact_name).setText(contact.name)
            // Only the first of several comma-joined values is kept, e.g. "555 1, 555 2" becomes
            // "555 1"; without a comma the whole text is used.
            findViewById<EditText>(R.id.new_job_contact_phone).setText(contact.phones.substringBefore(","))
            findViewById<EditText>(R.id.new_job_contact_email).setText(contact.emails.substringBefore(","))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.jobs_lib_activity_new_job)
        showSupervisorFields = intent.getBooleanExtra(EXTRA_SHOW_SUPERVISOR_FIELDS, false)
        // 0 stands for no job: a missing extra yields 0, which becomes null and means create.
        val jobLocalId = intent.getLongExtra(EXTRA_JOB_LOCAL_ID, 0L).takeIf { it != 0L }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(if (jobLocalId == null) R.string.jobs_lib_new_job else R.string.jobs_lib_edit_job)

        // ViewModelProvider returns the same model after a configuration change, so the form state
        // survives rotation.
        newJobViewModel = ViewModelProvider(this, ViewModelFactory(application))[NewJobViewModel::class.java]

        findViewById<RecyclerView>(R.id.new_job_forms).apply {
            layoutManager = LinearLayoutManager(this@NewJobActivity)
            adapter = formsAdapter
        }
        // The assignee row is shown only when the caller asked for supervisor fields.
        findViewById<View>(R.id.new_job_assigned_users_layout).visibility =
            if (showSupervisorFields) View.VISIBLE else View.GONE

        // Listeners and observers are in place before loading, so values the model publishes
        // during load are drawn.
        setUpClicks()
        observe()

        lifecycleScope.launch {
            // load suspends until it finishes; the text fields are filled only when it left a job,
            // so a new job starts blank.
            newJobViewModel.load(jobLocalId)
            newJobViewModel.job?.let { job ->
                findViewById<EditText>(R.id.edtJobName).setText(job.objective)
                findViewById<EditText>(R.id.new_job_description).setText(job.description)
                findViewById<EditText>(R.id.new_job_address).setText(job.address)
                findViewById<EditText>(R.id.new_job_contact_name).setText(job.contactName)
                findViewById<EditText>(R.id.new_job_contact_email).setText(job.contactEmail)
                findViewById<EditText>(R.id.new_job_contact_phone).setText(job.contactPhone)
            }
            // The schedule values are plain properties, not LiveData, so bindSchedule is called by
            // hand after loading and after each change; bindCustomFields builds the field views
            // from the schema present now.
            bindSchedule()
            bindCustomFields()
        }
    }

    private fun setUpClicks() {
        findViewById<View>(R.id.new_job_type).setOnClickListener { showJobTypes() }
        findViewById<View>(R.id.new_job_status).setOnClickListener {
            // The status dialog receives only the statuses offered for the chosen type, plus the
            // current choice to mark.
            val statuses = newJobViewModel.filteredJobStatuses.value ?: emptyList()
            SelectJobStatusDialogFragment.newInstance(statuses, newJobViewModel.selectedStatus.value)
                .show(supportFragmentManager, SelectJobStatusDialogFragment.TAG)
        }
        findViewById<View>(R.id.new_job_date).setOnClickListener { showDateDialog() }
        findViewById<View>(R.id.new_job_clear_date).setOnClickListener {
            // Clearing the day also drops both times, since bindSchedule hides the time row when
            // no day is set.
            newJobViewModel.localStartDay = null
            newJobViewModel.localStartTime = null
            newJobViewModel.localEndTime = null
            bindSchedule()
        }
        findViewById<View>(R.id.new_job_start_time).setOnClickListener { showStartTimeDialog() }
        findViewById<View>(R.id.new_job_end_time).setOnClickListener { showEndTimeDialog() }
        findViewById<View>(R.id.new_job_recurrence).setOnClickListener {
            RecurrenceDialog.show(supportFragmentManager, newJobViewModel.recurrence.value)
        }
        findViewById<View>(R.id.new_job_assigned_users).setOnClickListener {
            SelectMultipleUsersDialogFragment.newInstance(newJobViewModel.assignedUsers.value?.map { it.id })
                .show(supportFragmentManager, SelectMultipleUsersDialogFragment.TAG)
        }
        findViewById<View>(R.id.new_job_poi).setOnClickListener { showSelectPoi() }
        findViewById<ImageButton>(R.id.new_job_pick_contact).setOnClickListener { pickContact() }
        findViewById<Button>(R.id.new_job_add_forms).setOnClickListener {
            // A copy of the selection is passed, so the dialog's changes reach the model only
            // through onFormsSelected.
            SelectFormsDialogFragment().also { it.setSelectedForms(ArrayList(newJobViewModel.selectedForms)) }
                .show(supportFragmentManager, SelectFormsDialogFragment.TAG)
        }
        findViewById<Button>(R.id.new_job_items).setOnClickListener {
            // The items dialog starts from the model's current list, or an empty one when none is
            // set.
            JobItemsDialogFragment.newEditableInstance(newJobViewModel.items.value ?: emptyList())
                .show(supportFragmentManager, JobItemsDialogFragment.TAG)
        }
    }

    private fun observe() {
        // Both the type list and the selected id feed the same label, so either change redraws it.
        newJobViewModel.jobTypes.observe(this) { bindJobType() }
        newJobViewModel.selectedJobTypeId.observe(this) { bindJobType() }
        newJobViewModel.filteredJobStatuses.observe(this) { statuses ->
            // A status that the chosen type does not offer is dropped
            val selected = newJobViewModel.selectedStatus.value
            if (selected != null && statuses.none { it.id == selected.id }) {
                // Fallback is the pending-workflow status with the lowest index, e.g. indexes 3
                // and 1 give the one with 1; with none, the selection becomes null.
                newJobViewModel.setSelectedStatus(statuses.filter { it.isPendingWorkFlow() }.minByOrNull { it.index })
            }
        }
        newJobViewModel.selectedStatus.observe(this) { status ->
            findViewById<TextView>(R.id.new_job_status).text = status?.name ?: getString(R.string.jobs_lib_select_status)
        }
        // A null recurrence text falls back to the do-not-repeat label.
        newJobViewModel.recurrence.observe(this) { recurrence ->
            findViewById<TextView>(R.id.new_job_recurrence).text =
                recurrence.getRecurrenceText(this) ?: getString(R.string.do_not_repeat)
        }
        // Users without a name are skipped; an empty result shows the select-users prompt.
        newJobViewModel.assignedUsers.observe(this) { users ->
            findViewById<TextView>(R.id.new_job_assigned_users).text =
                users.mapNotNull { it.name }.joinToString(", ").ifEmpty { getString(R.string.jobs_lib_select_users) }
        }
        newJobViewModel.poi.observe(this) { poi ->
            findViewById<TextView>(R.id.new_job_poi).text = poi?.name ?: getString(R.string.jobs_lib_select_place)
        }
        newJobViewModel.forms.observe(this) { forms -> formsAdapter.setData(forms) }
        newJobViewModel.items.observe(this) { items ->
            findViewById<Button>(R.id.new_job_items).text = getString(R.string.jobs_lib_items_count, items.size)
        }
        newJobViewModel.customFieldsSum.observe(this) { sum ->
            findViewById<TextView>(R.id.new_job_custom_fields_sum).apply {
                text = sum?.let { getString(R.string.jobs_lib_custom_fields_total, it.toPlainString()) }
                // A null sum hides the total row entirely.
                visibility = if (sum == null) View.GONE else View.VISIBLE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.jobs_lib_new_job_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // Closing by Up sets no result, so the caller's contract receives null.
        android.R.id.home -> {
            finish()
            true
        }
        R.id.action_save_job -> {
            save()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun bindJobType() {
        val typeId = newJobViewModel.selectedJobTypeId.value
        val types = newJobViewModel.jobTypes.value ?: emptyList()
        findViewById<TextView>(R.id.new_job_type).text =
            types.find { it.id == typeId }?.name ?: getString(R.string.jobs_lib_no_job_type)
        // With no job types at all the whole type row is hidden.
        findViewById<View>(R.id.new_job_type_layout).visibility = if (types.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun showJobTypes() {
        // Does nothing until the types have loaded.
        val types = newJobViewModel.jobTypes.value ?: return
        // Entry 0 is the no-type choice, so entries are shifted by one: tapping entry 2 selects
        // types[1], tapping 0 clears the type.
        val names = listOf(getString(R.string.jobs_lib_no_job_type)) + types.map { it.name }
        alert {
            items(names) { _, index ->
                newJobViewModel.setSelectedJobTypeId(if (index == 0) null else types[index - 1].id)
            }
        }.show()
    }

    private fun bindSchedule() {
        val day = newJobViewModel.localStartDay
        findViewById<TextView>(R.id.new_job_date).text =
            day?.toString("EEEE dd MMM yyyy") ?: getString(R.string.jobs_lib_without_date)
        // Times are only offered with a day, so their row and the clear button are hidden without
        // one.
        findViewById<View>(R.id.new_job_times).visibility = if (day == null) View.GONE else View.VISIBLE
        findViewById<View>(R.id.new_job_clear_date).visibility = if (day == null) View.GONE else View.VISIBLE
        // 12-hour display, e.g. 14:05 shows as 02:05 PM.
        findViewById<TextView>(R.id.new_job_start_time).text =
            newJobViewModel.localStartTime?.toString("hh:mm a") ?: getString(R.string.jobs_lib_start_time)
        findViewById<TextView>(R.id.new_job_end_time).text =
            newJobViewModel.localEndTime?.toString("hh:mm a") ?: getString(R.string.jobs_lib_end_time)
    }

    private fun showDateDialog() {
        val day = newJobViewModel.localStartDay ?: LocalDate.now()
        DatePickerDialog(this, { _, year, month, dayOfMonth ->
            newJobViewModel.localStartDay = LocalDate(year, month + 1, dayOfMonth)
            bindSchedule()
        }, day.year, day.monthOfYear - 1, day.dayOfMonth).show()
    }

    fun showStartTimeDialog() {
        val time = newJobViewModel.localStartTime ?: LocalTime.now()
        TimePickerDialog(this, { _, hour, minute ->
            val start = LocalTime(hour, minute)
            newJobViewModel.localStartTime = start
            // The end keeps its length after the start, one hour by default
            val end = newJobViewModel.localEndTime
            // If the end is unset or not after the new start, it becomes start plus one hour; near
            // midnight that wraps, e.g. 23:30 gives 00:30, which is not after 23:30, so the end is
            // cleared instead. An end already after the start is kept.
            if (end == null || !end.isAfter(start)) newJobViewModel.localEndTime = start.plusHours(1).takeIf { it.isAfter(start) }
            bindSchedule()
        }, time.hourOfDay, time.minuteOfHour, false).show()
    }

    private fun showEndTimeDialog() {
        // Opens at the current end, else the start, else the current time.
        val time = newJobViewModel.localEndTime ?: newJobViewModel.localStartTime ?: LocalTime.now()
        TimePickerDialog(this, { _, hour, minute ->
            val end = LocalTime(hour, minute)
            val start = newJobViewModel.localStartTime
            // An end equal to or before the start is refused with a message and the old end stays;
            // with no start any end is accepted.
            if (start != null && !end.isAfter(start)) {
                Toast.makeText(this, R.string.jobs_lib_end_before_start, Toast.LENGTH_LONG).show()
            } else {
                newJobViewModel.localEndTime = end
                bindSchedule()
            }
        }, time.hourOfDay, time.minuteOfHour, false).show()
    }

    private fun bindCustomFields() {
        val container = findViewById<LinearLayout>(R.id.new_job_custom_fields)
        // Old views are removed first, so a second call does not stack duplicate fields.
        container.removeAllViews()
        // Without a schema the container stays empty.
        val schema = newJobViewModel.jsonSchema.value ?: return
        val required = schema.required.orEmpty()
        val values = newJobViewModel.customFields
        // Each property is prefilled from customFields and starred when the schema lists it as
        // required.
        schema.properties.forEach { (name, item) ->
            container.addView(customFieldView(container, name, item, name in required, values[name]))
        }
    }

    private fun customFieldView(parent: LinearLayout, name: String, item: JobJsonSchemaItem, required: Boolean, value: Any?): View {
        val inflater = LayoutInflater.from(this)
        val label = if (required) "$name *" else name
        val enum = item.enum
        return when {
            item.getType() == "boolean" -> inflater.inflate(R.layout.jobs_lib_custom_field_boolean, parent, false).apply {
                findViewById<TextView>(R.id.custom_field_name).text = label
                findViewById<SwitchCompat>(R.id.custom_field_switch).apply {
                    // A stored Boolean true or the text "true" checks the switch; anything else,
                    // null included, starts unchecked.
                    isChecked = value == true || value?.toString() == "true"
                    // Writes the start state at once, so an untouched switch is still stored, as
                    // false when no value existed.
                    newJobViewModel.setCustomField(name, isChecked)
                    setOnCheckedChangeListener { _, checked -> newJobViewModel.setCustomField(name, checked) }
                }
            }
            !enum.isNullOrEmpty() -> inflater.inflate(R.layout.jobs_lib_custom_field_enum, parent, false).apply {
                findViewById<TextView>(R.id.custom_field_name).text = label
                // A blank first option lets the user leave the field unset.
                val options = listOf("") + enum
                findViewById<Spinner>(R.id.custom_field_spinner).apply {
                    adapter = ArrayAdapter(this@NewJobActivity, android.R.layout.simple_spinner_dropdown_item, options)
                    // indexOf gives -1 for a stored value not in the enum; coerceAtLeast(0) then
                    // selects the blank option.
                    setSelection(options.indexOf(value?.toString() ?: "").coerceAtLeast(0))
                    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
                            // The blank option is stored as null rather than an empty string.
                            newJobViewModel.setCustomField(name, options[position].ifEmpty { null })
                        }

                        override fun onNothingSelected(p: AdapterView<*>?) {}
                    }
                }
            }
            else -> inflater.inflate(R.layout.jobs_lib_custom_field_input, parent, false).apply {
                findViewById<TextView>(R.id.custom_field_name).text = label
                val editText = findViewById<EditText>(R.id.custom_field_value)
                // A whole Double in an integer field is shown without a fraction, e.g. 5.0 as "5";
                // 5.5 or values of other types use toString.
                value?.let { editText.setText(if (it is Double && it % 1.0 == 0.0 && item.getType() == "integer") it.toLong().toString() else it.toString()) }
                when (item.getType()) {
                    "integer" -> {
                        // Signed whole numbers only; the watcher receives the schema maximum.
                        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                        editText.addTextChangedListener(NewJobIntegerFieldWatcher(required, this, this@NewJobActivity, name, item.maximum))
                    }
                    "number" -> {
                        // Signed decimals; the watcher receives the schema maximum.
                        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                        editText.addTextChangedListener(NewJobDecimalFieldWatcher(required, this, this@NewJobActivity, name, item.maximum))
                    }
                    else -> editText.addTextChangedListener(NewJobTextFieldWatcher(required, this, this@NewJobActivity, name, item.maxLength))
                }
            }
        }
    }

    private fun showSelectPoi() {
        // Without fine location permission only an explanation is shown; the place picker opens on
        // a later call once the permission is held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            alert {
                messageResource = R.string.jobs_lib_location_for_places
                positiveButton(android.R.string.ok, NewJobLocationPermissionAction(this@NewJobActivity))
                negativeButton(android.R.string.cancel, NewJobLocationDismissAction)
            }.show()
            return
        }
        // The picker offers global search and an any-place option, answered by
        // onAnyLocationSelected.
        SelectPoiFragment.show(supportFragmentManager, showGlobalSearch = true, showAnyPlaceOption = true)
    }

    private fun pickContact() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            alert {
                messageResource = R.string.jobs_lib_contacts_permission
                positiveButton(android.R.string.ok, NewJobPickContactPermissionAction(this@NewJobActivity))
                // The cancel action is the same one used for the location prompt.
                negativeButton(android.R.string.cancel, NewJobLocationDismissAction)
            }.show()
            return
        }
        // ACTION_PICK on the contacts URI lets the user choose one contact; the answer lands in
        // the pickContact launcher.
        pickContact.launch(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked; a denial or an empty array does nothing.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) return
        // On grant the original action is rerun, and its permission check now passes.
        when (requestCode) {
            REQUEST_LOCATION -> showSelectPoi()
            REQUEST_CONTACTS -> pickContact()
        }
    }

    private fun save() {
        // Trimmed, so a name of only spaces counts as empty.
        val objective = findViewById<EditText>(R.id.edtJobName).text.toString().trim()
        if (objective.isEmpty()) {
            findViewById<EditText>(R.id.edtJobName).error = getString(R.string.jobs_lib_this_field_is_required)
            return
        }
        // Required custom fields are checked before saving, and all missing names are listed in
        // one alert.
        val missing = newJobViewModel.missingRequiredFields()
        if (missing.isNotEmpty()) {
            alert { message = getString(R.string.jobs_lib_required_custom_fields, missing.joinToString(", ")) }.show()
            return
        }
        lifecycleScope.launch {
            // Text fields are read at save time and passed with the supervisor flag; the other
            // choices already sit in the model.
            val result = newJobViewModel.save(
                showSupervisorFields,
                objective,
                findViewById<EditText>(R.id.new_job_description).text.toString(),
                findViewById<EditText>(R.id.new_job_address).text.toString(),
                findViewById<EditText>(R.id.new_job_contact_name).text.toString(),
                findViewById<EditText>(R.id.new_job_contact_email).text.toString(),
                findViewById<EditText>(R.id.new_job_contact_phone).text.toString(),
            )
            when (result.result) {
                // The screen stays open so the name or time can be changed.
                EditJobResult.Result.ERROR_JOB_WITH_SAME_NAME -> alert {
                    titleResource = R.string.error
                    messageResource = R.string.jobs_lib_job_same_name_error
                    positiveButton(android.R.string.ok, NewJobSameNameErrorAction(this@NewJobActivity))
                }.show()
                EditJobResult.Result.ERROR_JOB_INTERSECTION -> {
                    // The message names result.job's objective, or nothing when it is null.
                    val message = getString(R.string.jobs_lib_job_intersection_error, result.job?.objective ?: "")
                    alert(NewJobIntersectionErrorDialogConfig(message, this@NewJobActivity)).show()
                }
                else -> {
                    // Any other result counts as saved; the caller gets the stored job's local id,
                    // or 0 if no job came back.
                    setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_JOB_LOCAL_ID, result.job?.localId ?: 0L))
                    finish()
                }
            }
        }
    }

    /**
     * The custom dialog opens with the current recurrence, so its values start from it.
     */
    override fun onCustomRecurrenceSelected() {
        CustomRecurrenceDialog.show(supportFragmentManager, newJobViewModel.recurrence.value)
    }

    override fun onRemoveRecurrence() {
        // A null recurrence means the job does not repeat.
        newJobViewModel.setRecurrence(null)
    }

    override fun onDefaultRecurrenceSelected(frequency: Int) {
        // Preset frequencies repeat every period, with interval 1 and no end date.
        newJobViewModel.setRecurrence(Recurrence(frequency, 1, null, null))
    }

    override fun onCustomRecurrenceSelected(frequency: Int, interval: Int, endDate: LocalDateTime?) {
        // Custom choices carry their own interval and optional end date.
        newJobViewModel.setRecurrence(Recurrence(frequency, interval, endDate, null))
    }

    override fun onUsersSelected(selectedUsers: List<User>) {
        // The model's assignedUsers observer then rewrites the assignee label.
        newJobViewModel.setAssignedUsers(selectedUsers)
    }

    override fun onFormsSelected(forms: List<FormSummaryDAO>) {
        newJobViewModel.setForms(forms)
    }

    override fun onFormRemoved(form: FormSummaryDAO) {
        newJobViewModel.removeForm(form)
    }

    override fun onPoiSelected(dialog: Dialog?, poi: Poi, poiGroup: PoiGroup?, location: Location?) {
        // The location argument is not stored; only the place and its group are.
        newJobViewModel.setPoi(poi, poiGroup)
        dialog?.dismiss()
    }

    override fun onAnyLocationSelected(dialog: Dialog?, location: PlainLocation, address: String?) {
        // Choosing any place clears the stored place; the address field is replaced only when an
        // address came back.
        newJobViewModel.setPoi(null, null)
        address?.let { findViewById<EditText>(R.id.new_job_address).setText(it) }
        dialog?.dismiss()
    }

    override fun onCreatePoiFABClicked(dialog: Dialog?) {
    }

    override fun onDismissSelectPoiDialog() {
    }

    override fun onJobStatusSelected(jobStatus: JobStatus) {
        // The selectedStatus observer then updates the status label.
        newJobViewModel.setSelectedStatus(jobStatus)
    }
}
