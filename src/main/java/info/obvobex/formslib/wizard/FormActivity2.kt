/*
 * Hosts a multi-page form wizard: it reads the form definition and any earlier answers from the
 * launch intent, builds a FormViewModel, and shows the visible questions in a ViewPager2 whose
 * page changes are pushed back into that view model. Observers on the view model's LiveData drive
 * the next and previous buttons, the progress bar and the pager position, while the pager's page
 * callback drives the view model, so the two stay in step. Every page change with at least one
 * answer saves the in-progress form through FormsRepository under a mutex, and the returned id is
 * remembered so later saves and the final result reuse it. Finishing stores the form as completed
 * and returns RESULT_OK with the view model's result intent. The activity also serves its
 * fragments as host for answers, runtime permissions, signature input and location fixes from
 * every enabled provider.
 */
package info.obvobex.formslib.wizard

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import info.obvobex.formslib.R
import info.obvobex.formslib.models.ExternalJobContact
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormResponse
import info.obvobex.formslib.models.LocationResponse
import info.obvobex.formslib.repository.FormsModule
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.formslib.signatureView.SignatureCallbacks
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.wizard.ButtonState.DISABLED
import info.obvobex.formslib.wizard.ButtonState.ENABLED
import info.obvobex.formslib.wizard.ButtonState.FINISHED
import info.obvobex.formslib.wizard.model.ModelCallbacks
import info.obvobex.formslib.wizard.model.Page
import info.obvobex.formslib.wizard.model.RequestPermissionListener
import info.obvobex.formslib.wizard.model.SimpleLocationListener
import info.obvobex.formslib.wizard.ui.GeoFragment
import info.obvobex.formslib.wizard.ui.PageFragmentCallbacks
import info.obvobex.formslib.wizard.ui.RequestPermissionHandler
import info.obvobex.formslib.wizard.ui.ReviewFragment
import kotlinx.android.synthetic.main.activity_form.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert

class FormActivity2 : AppCompatActivity(), ModelCallbacks, PageFragmentCallbacks,
    RequestPermissionHandler, ReviewFragment.Callbacks, SignatureCallbacks,
    GeoFragment.LocationUpdatesHandler, LocationListener {

    private lateinit var viewModel: FormViewModel

    /**
     * Id of the stored in-progress form; 0 means none is known yet. Taken from the intent or saved
     * state, then replaced by any non-zero id a save returns, and passed back into each later
     * save.
     */
    private var currentPendingFormId: Long = 0
    /**
     * Stays null when the application is not a FormsModule; every save then returns null without
     * storing anything.
     */
    private var formsRepository: FormsRepository? = null
    /**
     * Serializes storeFormInProgressState so overlapping page-change and finish saves run one at a
     * time, each seeing the id stored by the one before.
     */
    private val saveMutex = Mutex()

    /**
     * Assigned in onCreate before setUpViewModel, because the visibleQuestions observer registered
     * there writes into it.
     */
    private lateinit var formQuestionsAdapter: FormQuestionsAdapter

    private var requestPermissionListener: RequestPermissionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initRepo()
        setContentView(R.layout.activity_form)
        setSupportActionBar(toolbar)
        // Set first so that leaving by back, or by the early finish below, reports a cancel; only
        // finishAndReturnResult replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED)
        val bundle = this.intent.extras
        val formDef = bundle?.getParcelable<FormDef>(EXTRA_FORM)
        restoreCurrentPendingFormId(savedInstanceState)
        // Without a bundle holding a FormDef the activity finishes at once and viewModel is never
        // set.
        if (bundle != null && formDef != null) {
            supportActionBar?.title = formDef.title

            // -1 when no page was passed, which the view model factory receives as is.
            val currentPageNumber =
                bundle.getInt(EXTRA_CURRENT_PAGE, -1)
            val responsesStr = bundle.getString(EXTRA_RESPONSES)
            val contactEmail = bundle.getString(EXTRA_CONTACT_EMAIL)
            // Falls back to CAR when the extra is missing or is not a VehicleType.
            val vehicleType = (bundle.getSerializable(EXTRA_VEHICLE_TYPE) as? VehicleType) ?: VehicleType.CAR
            val externalPhone = bundle.getParcelable<ExternalPhone?>(EXTRA_EXTERNAL_PHONE)
            val externalJobContactList = bundle.getParcelableArrayList<ExternalJobContact>(
                EXTRA_EXTERNAL_JOB_CONTACT_LIST)

            val formResponse = generateResponse(responsesStr, bundle, formDef)
            formQuestionsAdapter = FormQuestionsAdapter(this,
                externalPhone, vehicleType, externalJobContactList)
            val mPager: ViewPager2 = findViewById(R.id.mPager)
            mPager.adapter = formQuestionsAdapter
            viewModel = setUpViewModel(formDef,
                currentPageNumber,
                formResponse,
                externalPhone,
                contactEmail,
                externalJobContactList, vehicleType)

            // Pressing next on the item whose index equals questionStackSize asks to submit; on
            // any other item it just moves the pager one item forward.
            btnNext.setOnClickListener {
                // Advancing the current item will notify the adapter, our pageListener, and thus the viewModel
                val numPages = viewModel.questionStackSize
                if (mPager.currentItem == numPages) {
                    showFinishAlertDialog()
                } else {
                    mPager.currentItem = mPager.currentItem + 1
                }
            }
            // Moving the pager goes through pageListener, so the view model learns about this page
            // change the same way as a swipe.
            btnPrev.setOnClickListener { mPager.currentItem = mPager.currentItem - 1 }
        } else {
            finish()
        }
    }

    /**
     * The intent's id is read first; the saved-state id is used here only when the intent gave
     * none (0). On recreation onRestoreInstanceState runs after onCreate and sets the saved id
     * anyway, so the saved value ends up in effect.
     */
    private fun restoreCurrentPendingFormId(savedInstanceState: Bundle?) {
        intent.extras?.let {
            // Bundle.getLong yields 0 when the key is absent or holds null, matching the "no form
            // yet" meaning of 0.
            currentPendingFormId = it.getLong(EXTRA_PENDING_FORM_ID)
        }
        if (currentPendingFormId == 0L && savedInstanceState != null) {
            currentPendingFormId = savedInstanceState.getLong(EXTRA_PENDING_FORM_ID)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(EXTRA_PENDING_FORM_ID, currentPendingFormId)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        currentPendingFormId = savedInstanceState.getLong(EXTRA_PENDING_FORM_ID)
    }

    /**
     * Resumes from earlier answers when a JSON string was passed, else starts a new response from
     * the separate intent extras.
     */
    private fun generateResponse(
        responsesStr: String?,
        bundle: Bundle,
        formDef: FormDef,
    ): FormResponse {
        val responses = if (responsesStr != null) {
            // The JSON is expected to be a serialized FormResponse, the same shape this screen
            // later stores as its pending result string.
            Gson().fromJson(responsesStr, FormResponse::class.java)
        } else {
            val work_id = bundle.getString(EXTRA_WORK_ID)
            val client_id = bundle.getString(EXTRA_CLIENT_ID)
            val user = bundle.getString(EXTRA_USER)
            val location: Location? = bundle.getParcelable(EXTRA_LOCATION)
            // Both ids read as 0 when the caller did not supply them, since getLong has no null.
            val vehicleId = bundle.getLong(EXTRA_VEHICLE_ID)
            val poiId = bundle.getLong(EXTRA_POI_ID)
            // A fresh response starts with an empty answer list and 0 in both long slots that have
            // no intent extra; only the id and title come from the FormDef.
            FormResponse(
                formDef.id, formDef.title,
                client_id, user, work_id, 0.toLong(),
                if (location != null) LocationResponse(
                    location.latitude,
                    location.longitude,
                    location.accuracy,
                    location.time
                ) else null,
                listOf(),
                vehicleId,
                0L,
                poiId)
        }
        return responses
    }

    private fun showFinishAlertDialog() {
        alert {
            messageResource = R.string.submit_confirm_message
            positiveButton(R.string.submit_confirm_button) { finishAndReturnResult() }
            negativeButton(android.R.string.cancel) { }
        }.show()
    }

    /**
     * Runs on the main thread: the completed save finishes first, so the result intent is built
     * with the id it returned, which may be null when no repository is available.
     */
    fun finishAndReturnResult() {
        MainScope().launch {
            val pendingFormId = storeFormInProgressState(true)
            val resultIntent = viewModel.getResultIntent(pendingFormId)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    private fun setUpViewModel(
        formDef: FormDef,
        currentPageNumber: Int,
        formResponse: FormResponse,
        externalPhone: ExternalPhone?,
        contactEmailAutofill: String?,
        externalJobContactList: ArrayList<ExternalJobContact>?, vehicleType: VehicleType,
    ): FormViewModel {
        // ViewModelProvider reuses an existing FormViewModel across configuration changes, so
        // these factory arguments only matter the first time it is created.
        val viewModelFactory =
            FormViewModelFactory(formDef, currentPageNumber, formResponse, externalPhone, contactEmailAutofill, externalJobContactList, vehicleType)
        val formViewModel = ViewModelProvider(this, viewModelFactory)
            .get(FormViewModel::class.java)
        formViewModel.visibleQuestions.observe(this) {
            formQuestionsAdapter.setQuestions(it)
        }
        // Each state sets enabled, label and tint together; FINISHED keeps the button enabled but
        // relabels it, and its click is then handled by the submit check in onCreate.
        formViewModel.nextButtonState.observe(this) {
            when (it) {
                ENABLED -> {
                    val nextButtonColor = ContextCompat.getColor(this, R.color.colorAccent)
                    btnNext.isEnabled = true
                    btnNext.setText(R.string.next)
                    btnNext.backgroundTintList = ColorStateList.valueOf(nextButtonColor)
                }
                DISABLED -> {
                    val nextButtonColor = ContextCompat.getColor(this, R.color.very_light_gray_opaque)
                    btnNext.isEnabled = false
                    btnNext.setText(R.string.next)
                    btnNext.backgroundTintList = ColorStateList.valueOf(nextButtonColor)
                }
                FINISHED -> {
                    val nextButtonColor = ContextCompat.getColor(this, R.color.review_green)
                    btnNext.isEnabled = true
                    btnNext.setText(R.string.finish)
                    btnNext.backgroundTintList = ColorStateList.valueOf(nextButtonColor)
                }
            }
        }
        formViewModel.prevButtonState.observe(this) {
            btnPrev.isEnabled = it == ENABLED
        }
        // The equality check stops a loop: setting currentItem fires onPageSelected, which sets
        // the same page in the view model and emits it again.
        formViewModel.currentPage.observe(this) {
            setMainProgress(it, formViewModel.questionStackSize)
            if (it != mPager.currentItem) mPager.currentItem = it
        }

        return formViewModel
    }

    /**
     * The bar's max is the stack size and its progress the page index. On API 24 and later the
     * change is animated.
     */
    private fun setMainProgress(position: Int, stackSize: Int) {
        mainProgress.max = stackSize
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mainProgress.interpolator = AccelerateDecelerateInterpolator()
            mainProgress.setProgress(position, true)
        } else {
            mainProgress.progress = position
        }
        // Integer percentage that truncates: page 3 of 12 shows 25%, page 1 of 3 shows 33%.
        val percent = (position * 100) / stackSize
        txtMainProgress.text = "${percent}%"
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A missing job id, or one stored as null, reads as -1; only then is the user asked to
        // confirm leaving, while screens opened for a job go back at once.
        val jobId = intent.extras?.getLong(EXTRA_JOB_ID, -1)
        if (jobId == null || jobId == -1L) {
            alert {
                titleResource = R.string.warning
                messageResource = R.string.sure_to_go_back
                positiveButton(R.string.go_back) { super.onBackPressed() }
                negativeButton(R.string.cancel) { it.dismiss() }
            }.show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Every page selection, from swipes or the buttons, updates the view model and then tries a
     * background save.
     */
    private val pageListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            viewModel.setCurrentPage(position)
            savePendingSurveyState()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so page changes while paused neither reach the view model
        // nor trigger saves.
        mPager.registerOnPageChangeCallback(pageListener)
    }

    override fun onPause() {
        super.onPause()
        mPager.unregisterOnPageChangeCallback(pageListener)
    }

    override fun onPageDataChanged(page: Page?) {
    }

    override fun onPageTreeChanged() {

    }

    override fun setQuestionResponse(questionId: Int, display: String, value: String?) {
        viewModel.updateResponse(questionId, display, value)
    }

    override fun getQuestionResponseValue(questionId: Int): String? {
        return viewModel.getResponseValue(questionId)
    }

    override fun getQuestionResponseDisplay(questionId: Int): String? {
        return viewModel.getResponseDisplay(questionId)
    }

    /**
     * Each call starts its own coroutine; the mutex inside storeFormInProgressState keeps these
     * saves in order.
     */
    override fun savePendingSurveyState() {
        // only save to db when user at least has one result
        if (viewModel.hasAnswers()) {
            MainScope().launch {
                val pendingFormId = storeFormInProgressState(false)
                if (pendingFormId!=null){
                    // A null id (no repository) or 0 leaves the known id unchanged.
                    if (pendingFormId != 0L) currentPendingFormId = pendingFormId
                }
            }
        }
    }

    override fun onEditScreenAfterReview(questionId: Int) {

    }

    private fun initRepo() {
        val formsModule = application
        // The repository comes from the application object; any other application type leaves it
        // null.
        if (formsModule is FormsModule) {
            formsRepository = formsModule.formsRepository
        }
    }

    /**
     * Reads page, responses and form definition on the calling thread, then runs the repository
     * write on the IO dispatcher inside the mutex. Returns the repository's id, or null when there
     * is no repository.
     */
    private suspend fun storeFormInProgressState(completed: Boolean): Long? {
        // Gives 0, not null, when the intent has extras but no job id or a null one; it is null
        // only when there are no extras at all.
        val jobId = intent.extras?.getLong(EXTRA_JOB_ID)
        // Falls back to page 0 if the view model has not emitted a page yet.
        val pageNumber: Int = viewModel.currentPage.value ?: 0
        val responsesStr: String = viewModel.getPendingFormResultStr()
        val formDef: FormDef = viewModel.formDef
        Log.d("FormSaveState", "Responses: $responsesStr, JobId: $jobId, currentPage: $pageNumber")
        return saveMutex.withLock {
            val storedId = withContext(Dispatchers.IO) {
                val formsRepo = formsRepository ?: return@withContext null
                return@withContext formsRepo.storeFormInProgress(
                    formDef.id, formDef.title,
                    responsesStr,
                    pageNumber,
                    jobId,
                    System.currentTimeMillis(),
                    completed,
                    currentPendingFormId
                )
            }
            // 0 is not kept, so an earlier non-zero id survives a save that reports 0.
            if (storedId != null && storedId != 0L) currentPendingFormId = storedId
            storedId
        }
    }

    override fun setRequestPermissionListener(requestPermissionListener: RequestPermissionListener?) {
        this.requestPermissionListener = requestPermissionListener
    }

    override fun hasPermission(permission: String): Boolean {
        return ActivityCompat.checkSelfPermission(
            this,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun requestPermission(permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, matching the single permission
        // startLocationUpdates requests; a grant restarts the updates that were cut short by the
        // request.
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates()
        }
        // Forwarded for every request code, including the location one, so the registered fragment
        // listener sees all results.
        requestPermissionListener?.onRequestPermission(requestCode, permissions, grantResults)
    }

    override fun getResponsesLiveData(): LiveData<List<QuestionAndResponse>> {
        return viewModel.questionAndResponses
    }

    override fun onSignatureStarted() {
        // Stops swiping while a signature is drawn so strokes do not turn the page; the buttons
        // still work.
        if (mPager.isUserInputEnabled) {
            mPager.isUserInputEnabled = false
        }
    }

    override fun onSignatureFinished() {
        mPager.isUserInputEnabled = true
    }

    // Location pages (GeoFragment) get their fixes through the host.
    private var locationListener: SimpleLocationListener? = null

    override fun setLocationListener(locationListener: SimpleLocationListener?) {
        this.locationListener = locationListener
    }

    @SuppressLint("MissingPermission")
    override fun startLocationUpdates() {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_FINE_LOCATION)
            return
        }
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Registers this activity on each enabled provider with no minimum time or distance, so
        // every fix from any of them is forwarded to the location listener.
        for (provider in locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 0, 0F, this)
        }
    }

    /**
     * One removeUpdates call drops the registrations on all providers, since each used this same
     * listener.
     */
    override fun stopLocationUpdates() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        locationListener?.onLocationChanged(location)
    }

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}


    companion object {

        /**
         * Request codes passed to requestPermission; only the fine-location code is acted on here,
         * the others reach the registered listener unchanged.
         */
        const val PERMISSION_REQUEST_FINE_LOCATION = 0
        const val PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1
        const val PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 2
        const val PERMISSION_REQUEST_CAMERA = 3
        const val PERMISSION_REQUEST_SIGNATURE = 4

        /**
         * Key that returns the FormDef object
         */
        const val EXTRA_FORM = "extra_form"

        /**
         * Key that receives the work_id for this work or NULL if its not relevant
         */
        const val EXTRA_WORK_ID = "extra_work_id"

        /**
         * Key that receives the client id or NULL if its not relevant
         */
        const val EXTRA_CLIENT_ID = "extra_client_id"

        /**
         * Key that receives the user or NULL if its not relevant
         */
        const val EXTRA_USER = "extra_user"

        /**
         * Key that receives an instance of Location object
         */
        const val EXTRA_LOCATION = "extra_location"

        /**
         * Key that receives the external phone if present
         */
        const val EXTRA_EXTERNAL_PHONE = "extra_external_phone"

        /**
         * Key that receives a pre populated field for contact email if present
         */
        const val EXTRA_CONTACT_EMAIL = "extra_contact_email"

        /**
         * Key that receives the external job contact list
         */
        const val EXTRA_EXTERNAL_JOB_CONTACT_LIST = "extra_external_job_contact_list"

        /**
         * Key that receives the job id or NULL if its not relevant
         */
        const val EXTRA_JOB_ID = "extra_job_id"

        const val EXTRA_RESPONSES = "extra_responses"

        const val EXTRA_CURRENT_PAGE = "extra_current_page"

        const val EXTRA_PENDING_FORM_ID = "extra_pending_form_id"

        /**
         * Key that receives the user's vehicle's id
         */
        const val EXTRA_VEHICLE_ID = "extra_vehicle_id"

        /**
         * Key that receives the vehicle's type like CAR
         */
        const val EXTRA_VEHICLE_TYPE: String = "extra_vehicle_type"

        /**
         * Key that receives the poi id (if present)
         */
        const val EXTRA_POI_ID = "extra_poi_id"

        const val NAME = "name"

        const val ID = "id"

        const val TIMESTAMP = "timestamp"

        /**
         * Builds the launch intent read by onCreate. Every nullable extra is written even when
         * null, which the reading side turns into its defaults (-1 for the current page, 0 for the
         * pending id); the contact list is added only when given.
         */
        fun intent(context: Context, form: FormDef, workId: String? = null,
                   client: String? = null, user: String? = null,
                   location: Location? = null, externalPhone: ExternalPhone? = null,
                   contactEmail: String? = null, externalJobContactList: ArrayList<ExternalJobContact>? = null,
                   jobId : Long? = null,responsesStr: String? = null, currentPage: Int? = null,
                   pendingFormId: Long? = null, vehicleType: VehicleType = VehicleType.CAR): Intent {
            val intent = Intent(context, FormActivity2::class.java)
            intent.putExtra(EXTRA_FORM, form)
            // Stored as a Serializable, which onCreate casts back to VehicleType.
            intent.putExtra(EXTRA_VEHICLE_TYPE, vehicleType)
            intent.putExtra(EXTRA_WORK_ID, workId)
            intent.putExtra(EXTRA_CLIENT_ID, client)
            intent.putExtra(EXTRA_USER, user)
            intent.putExtra(EXTRA_LOCATION, location)
            intent.putExtra(EXTRA_EXTERNAL_PHONE, externalPhone)
            intent.putExtra(EXTRA_CONTACT_EMAIL, contactEmail)
            // jobId and currentPage are boxed values here, so a null stays distinguishable and the
            // getLong and getInt defaults in this class apply to it.
            intent.putExtra(EXTRA_JOB_ID, jobId)
            intent.putExtra(EXTRA_RESPONSES, responsesStr)
            intent.putExtra(EXTRA_CURRENT_PAGE, currentPage)
            intent.putExtra(EXTRA_PENDING_FORM_ID, pendingFormId)
            if (externalJobContactList != null) {
                intent.putParcelableArrayListExtra(EXTRA_EXTERNAL_JOB_CONTACT_LIST, externalJobContactList)
            }
            return intent
        }

    }
}
