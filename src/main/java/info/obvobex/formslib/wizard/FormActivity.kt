/*
 * Runs a paged form wizard. It reads a form definition and any earlier responses from the
 * launching intent, builds pages through FormPagesGenerator, and shows them in a ViewPager whose
 * last position is a review page. The page model calls back into onPageTreeChanged and
 * onPageDataChanged to refresh the page list, the furthest reachable page and the review data.
 * Time per page and for the whole form is summed across swipes and pauses, and a confirmed finish
 * returns the response JSON to the caller. The companion builds the launch intent, choosing a
 * Flutter screen on a cached engine when every question type is supported.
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
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.collection.SparseArrayCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import info.obvobex.formslib.R
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormResponseJson
import info.obvobex.formslib.models.QuestionResponse
import info.obvobex.formslib.models.QuestionResponseItem
import info.obvobex.formslib.signatureView.SignatureCallbacks
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.wizard.model.AbstractWizardModel
import info.obvobex.formslib.wizard.model.ModelCallbacks
import info.obvobex.formslib.wizard.model.Page
import info.obvobex.formslib.wizard.model.RequestPermissionListener
import info.obvobex.formslib.wizard.model.SimpleLocationListener
import info.obvobex.formslib.wizard.ui.GeoFragment
import info.obvobex.formslib.wizard.ui.PageFragmentCallbacks
import info.obvobex.formslib.wizard.ui.RequestPermissionHandler
import info.obvobex.formslib.wizard.ui.ReviewFragment

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor

import kotlin.math.min

import kotlinx.android.synthetic.main.activity_form_pager.*

import org.jetbrains.anko.alert
import org.json.JSONException
import org.json.JSONObject

open class FormActivity :
        AppCompatActivity(),
        PageFragmentCallbacks,
        ReviewFragment.Callbacks,
        ModelCallbacks,
        GeoFragment.LocationUpdatesHandler,
        LocationListener, RequestPermissionHandler, SignatureCallbacks {

    /**
     * Copy of the model's current page sequence; the adapter, the bottom bar and the timers all
     * index into it, and the review page sits at index equal to its size.
     */
    private val mCurrentPageSequence = ArrayList<Page>()

    /**
     * Holds the runtime class name, so a subclass logs under its own name.
     */
    val TAG: String = this::class.java.toString()
    /**
     * Index of the page whose viewing time is being measured; onPageSelected credits the elapsed
     * time to this page before moving it to the new position.
     */
    private var previousItem: Int = 0
    internal lateinit var mFormPages: FormPagesGenerator
    private lateinit var mPagerAdapter: MyPagerAdapter
    /**
     * Set just before a programmatic jump from the review page, so the next onPageSelected is
     * swallowed once and skips the time accounting and the reset of mEditingAfterReview.
     */
    private var mConsumePageSelectedEvent: Boolean = false
    /**
     * True while the user edits a page reached from the review; Next then reads "review" and jumps
     * straight to the last reachable position instead of one page forward.
     */
    private var mEditingAfterReview: Boolean = false
    private var currentQuestionTime: Long = 0
    /**
     * Wall-clock start of the current page's timing, reset on each page change and on resume.
     */
    private var startTimer: Long = 0
    /**
     * Wall-clock start of the current foreground session; onPause adds the session length to
     * surveyTimer.
     */
    private var surveyStartTime: Long = 0

    /**
     * Total foreground time from earlier sessions; the finish dialog adds the running session to
     * it to get the form duration.
     */
    internal var surveyTimer: Long = 0

    lateinit var survey: FormDef

    /**
     * Response document returned to the caller, built in onCreate and refreshed with the response
     * stack on each save and at finish.
     */
    internal lateinit var mFormResponse: FormResponseJson

    // listener for location
    private var simpleLocationListener: SimpleLocationListener? = null
    /**
     * Location updates from all three providers are delivered to this activity as one listener and
     * forwarded to simpleLocationListener.
     */
    private lateinit var locationManager: LocationManager
    /**
     * Receives every permission result, including the location ones, after the activity has
     * handled its own.
     */
    private var requestPermissionListener: RequestPermissionListener? = null

    /**
     * Becomes true only when the user confirms submission, just before the result is set and the
     * activity finishes.
     */
    var finishCorrectly = false

    /**
     * Builds the response, the page model and the adapter in that order, because populate and
     * onPageTreeChanged read all three; with no form in the extras it finishes at once and leaves
     * the lateinit fields unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v("FormsActivity", "onCreate")

        setContentView(R.layout.activity_form_pager)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Set first, so any exit other than a confirmed submit reports a cancel to the caller.
        setResult(Activity.RESULT_CANCELED)

        val extras = intent.extras
        val form: FormDef? = extras?.getParcelable(EXTRA_FORM)

        if (extras == null || form == null) {
            Log.v(TAG, "Missing survey in extras " + extras?.toString())
            finish()
        } else {
            this.survey = form
            supportActionBar?.title = form.title
            // -1 means no starting page was given; for example, a value of 3 makes the pager open
            // on the fourth page and starts that page's timer.
            val pageNum = extras.getInt(EXTRA_CURRENT_PAGE, -1)
            val responses = extras.getString(EXTRA_RESPONSES)
            val vehicleType = extras.getSerializable(EXTRA_VEHICLE_TYPE) as VehicleType?
            val externalPhone = extras.getParcelable<ExternalPhone?>(EXTRA_EXTERNAL_PHONE)

            mFormResponse = generateJsonResponse(responses, extras, form)

            // Receives the same raw responses string, so pages can be rebuilt with earlier
            // answers.
            mFormPages = FormPagesGenerator(this, form, responses, vehicleType, externalPhone, null)
            Log.v(TAG, "Initialised pages")

            val fm = supportFragmentManager

            mPagerAdapter = MyPagerAdapter(fm)
            Log.v(TAG, "Initialised adapter")

            populate(savedInstanceState)
            // Fills mCurrentPageSequence and the cut-off before the first layout; until this runs
            // the sequence is empty and the adapter reports a single review page.
            onPageTreeChanged()

            updateBottomBar()

            if (pageNum > -1) {
                previousItem = pageNum
                startTimer = System.currentTimeMillis()
                mPager.setCurrentItem(pageNum, true)
            }
        }
    }

    /**
     * A non-null responses string is parsed into the response document; otherwise a new document
     * is created from the work, client and user extras, with the launch location attached through
     * addGps.
     */
    private fun generateJsonResponse(responses: String?, extras: Bundle, form: FormDef): FormResponseJson =
            if (responses != null) {
                FormResponseJson.fromStringResponses(responses, form.id, form.title)
            } else {
                val workId = extras.getString(EXTRA_WORK_ID)
                val clientId = extras.getString(EXTRA_CLIENT_ID)
                val user = extras.getString(EXTRA_USER)
                val location: Location? = extras.getParcelable(EXTRA_LOCATION)

                FormResponseJson(
                        form.id,
                        form.title,
                        clientId,
                        user,
                        workId)
                        .addGps(location)
            }

    /**
     * Restores the model from saved state before registering for its callbacks and attaching the
     * adapter, then wires the page-change timing and the Next and Previous buttons.
     */
    private fun populate(savedInstanceState: Bundle?) {
        if (savedInstanceState != null && savedInstanceState.containsKey("model")) {
            val state: Bundle? = savedInstanceState.getBundle("model")
            if (state != null) {
                mFormPages.load(state)
            }
        }

        mFormPages.registerListener(this)
        mPager.adapter = mPagerAdapter
        mPager.offscreenPageLimit = 0

        mainProgress.max = mPager.childCount
        currentQuestionTime = 0
        mPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            // Credits the time spent on the page being left, then restarts the timer for the new
            // page and refreshes the buttons and the progress.
            override fun onPageSelected(position: Int) {
                if (mConsumePageSelectedEvent) {
                    mConsumePageSelectedEvent = false
                    return
                }

                currentQuestionTime = System.currentTimeMillis() - startTimer

                // The page being left may be the review page, whose index equals the sequence size
                // and has no Page to credit.
                if (previousItem < mCurrentPageSequence.size) {
                    val curPage = mCurrentPageSequence[previousItem]
                    curPage.addTime(currentQuestionTime)
                }
                currentQuestionTime = 0

                startTimer = System.currentTimeMillis()
                previousItem = mPager.currentItem

                mEditingAfterReview = false
                updateBottomBar()
                setMainProgress(position, mFormPages.getCurrentPageSequence().size)
            }
        })
        btnNext.setOnClickListener {
            // The review page sits at index size, so Next there opens the submit confirmation
            // rather than moving on.
            if (mPager.currentItem == mCurrentPageSequence.size) {
                showFinishAlertDialog()
            } else {
                if (mEditingAfterReview) {
                    // The last adapter position is the review page when every required page is
                    // complete, or else the first incomplete required page.
                    mPager.currentItem = mPagerAdapter.count - 1
                } else {
                    mPager.currentItem = mPager.currentItem + 1
                }
                // Persists the answers after every Next or Previous step, through the overridable
                // saveState hook.
                savePendingSurveyState()
            }
        }
        btnPrev.setOnClickListener {
            mPager.currentItem = mPager.currentItem - 1
            savePendingSurveyState()
        }
    }

    /**
     * The size passed in must not be zero, or the integer division fails; for example, position 3
     * of 8 pages shows 300 / 8 = 37%, and the review position equals size and shows 100%.
     */
    private fun setMainProgress(position: Int, size: Int) {
        mainProgress.max = size
        // The animated setProgress overload exists only from API 24; older versions set the value
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mainProgress.interpolator = AccelerateDecelerateInterpolator()
            mainProgress.setProgress(position, true)
        } else
            mainProgress.progress = position
        val percent = position * 100 / size
        txtMainProgress.text = "$percent%"
        Log.d("PAGE_PROGRESS", "size: $size, position: $position, percent: $percent%")
    }

    /**
     * On confirmation it stamps the total duration (earlier sessions plus the running one) and the
     * response stack onto the response, then returns it with the form, id, title and timestamp as
     * RESULT_OK; cancel only closes the dialog.
     */
    private fun showFinishAlertDialog() {
        alert {
            messageResource = R.string.submit_confirm_message
            positiveButton(R.string.submit_confirm_button) {
                finishCorrectly = true
                val responseStack = mFormPages.getResponseStack()
                Log.d("RESPONSE_STACK", responseStack.toString())
                mFormResponse
                        .addDuration(surveyTimer + (System.currentTimeMillis() - surveyStartTime))
                        .setResponseStack(responseStack)

                val resultIntent = Intent()
                        .putExtra(EXTRA_FORM, survey)
                        .putExtra(EXTRA_RESPONSES, mFormResponse.toString())
                        .putExtra(ID, survey.id)
                        .putExtra(NAME, survey.title)
                        .putExtra(TIMESTAMP, mFormResponse.getTimestamp())

                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
            negativeButton(android.R.string.cancel) {}
        }.show()
    }

    /**
     * Rebuilds answers from a serialized response: each responseStack entry whose "response" is
     * not null becomes a QuestionResponse keyed by its "id", and a repeated id replaces the
     * earlier entry.
     */
    private fun getResponsesHash(responses: String): SparseArrayCompat<QuestionResponse>? {
        val valuesByQuestionId = SparseArrayCompat<QuestionResponse>()
        try {
            val responseJson: JSONObject = JSONObject(responses)
            if (!responseJson.isNull("responseStack")) {
                val array = responseJson.getJSONArray("responseStack")
                Log.d("HASHMAP", "array: " + array)
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    Log.d("HASHMAP", "item: " + item)
                    if (!item.isNull("response")) {
                        valuesByQuestionId.put(item.getInt("id"),
                                QuestionResponse(item.getInt("id"))
                                        .setResponseValue(item.getString("response"))
                                        .setResponseDisplay(item.getString("responseDisplay"))
                                        .setDuration(item.getLong("duration"))
                        )
                    }
                }
            }
            // A missing or null responseStack gives an empty map; any JSON error instead returns
            // null.
            return valuesByQuestionId
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The order matters: the cut-off reads the new sequence, and the adapter count and the Next
     * button read the cut-off, so they refresh after it.
     */
    override fun onPageTreeChanged() {
        mCurrentPageSequence.clear()
        mCurrentPageSequence.addAll(mFormPages.currentPageSequence)
        recalculateCutOffPage()
        mPagerAdapter.notifyDataSetChanged()
        updateBottomBar()
        updateReviewResponses()
    }

    /**
     * Next shows "finish" on the review page; elsewhere it is disabled exactly on the cut-off
     * page, the first required page that is still incomplete.
     */
    private fun updateBottomBar() {
        val position = mPager.currentItem
        if (position == mCurrentPageSequence.size) {
            btnNext.setText(R.string.finish)
            btnNext.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.review_green))
        } else {
            btnNext.setText(if (mEditingAfterReview) R.string.review else R.string.next)
            val isEnabled = position != mPagerAdapter.cutOffPage
            btnNext.isEnabled = isEnabled
            if (isEnabled) {
                btnNext.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent))
            } else {
                btnNext.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.very_light_gray_opaque))
            }
        }

        // Move the previous button to invisible if on the first page.
        btnPrev.visibility = if (position <= 0) View.INVISIBLE else View.VISIBLE
    }

    /**
     * The Context-taking overload is used below API 23, where the single-argument one does not
     * exist.
     */
    private fun setButtonTextAppearance(button: Button, id: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            button.setTextAppearance(this, id)
        } else {
            button.setTextAppearance(id)
        }
    }

    /**
     * Back steps to the previous page through the Previous button, so the same save runs; on the
     * first page it asks for confirmation before leaving the form.
     */
    override fun onBackPressed() {
        if (mPager.currentItem > 0) {
            btnPrev.performClick()
        } else {
            alert() {
                titleResource = R.string.warning
                messageResource = R.string.sure_to_go_back
                positiveButton(R.string.go_back) {
                    super.onBackPressed()
                }
                negativeButton(R.string.cancel) {
                    it.dismiss()
                }
            }.show()
        }
    }

    /**
     * Runs after onCreate has already set up the model, and loads the saved model state into it
     * again.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Log.d("FORMS", "FormActivity onRestoreInstanceState")
        val bundle = savedInstanceState.getBundle("model")
        if (bundle != null) {
            Log.v("FORMS", "FormActivity Restoring forms pages " + bundle.toString())
            mFormPages.load(bundle)
        }
    }

    /**
     * Restarts both the page timer and the session timer, so time in the background is not
     * counted.
     */
    override fun onResume() {
        super.onResume()
        startTimer = System.currentTimeMillis()
        surveyStartTime = startTimer
    }

    /**
     * Credits the visible page with its time and adds this session to surveyTimer; onResume then
     * starts fresh, so no interval is counted twice.
     */
    override fun onPause() {
        super.onPause()
        Log.d("DBSTATE", "OnPause SurveyWizActivity")
        val stopTime = System.currentTimeMillis()
        currentQuestionTime = stopTime - startTimer

        // Skipped on the review page, which has no Page to credit.
        if (mPager.currentItem < mCurrentPageSequence.size) {
            val curPage = mCurrentPageSequence[mPager.currentItem]
            curPage.addTime(currentQuestionTime)
        }
        currentQuestionTime = 0

        surveyTimer += stopTime - surveyStartTime
    }

    override fun onDestroy() {
        Log.d("DBSTATE", "OnDestroy SurveyWizActivity")
        // mFormPages stays uninitialised when onCreate finished early for a missing form, so
        // unregistering is guarded.
        if (this::mFormPages.isInitialized) {
            mFormPages.unregisterListener(this)
        }
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.d("FORMS", "FormActivity onSaveInstanceState")
        outState.putBundle("model", mFormPages.save())
    }

    /**
     * Pages use this to reach the shared wizard model.
     */
    override fun onGetModel(): AbstractWizardModel? {
        return mFormPages
    }

    /**
     * Searches from the end, so the last page with the key wins; the page-selected event from this
     * jump is consumed, and the bottom bar is refreshed here instead.
     */
    fun onEditScreenAfterReview(pageKey: String) {
        for (i in mCurrentPageSequence.indices.reversed()) {
            if (mCurrentPageSequence[i].key == pageKey) {
                mConsumePageSelectedEvent = true
                mEditingAfterReview = true
                mPager.currentItem = i
                updateBottomBar()
                break
            }
        }
    }

    /**
     * Only a required page can move the cut-off, so the recalculation and adapter refresh run only
     * for those; the review data is refreshed for every change.
     */
    override fun onPageDataChanged(page: Page?) {
        val time = System.currentTimeMillis()

        if (page != null && page.isRequired()) {
            val time4 = System.currentTimeMillis()
            val cutOffChanged = recalculateCutOffPage()
            Log.d("TIMEMEASURE", "recalculateCutOffPage: " + (System.currentTimeMillis() - time4))
            if (cutOffChanged) {
                val time2 = System.currentTimeMillis()
                mPagerAdapter.notifyDataSetChanged()
                Log.d("TIMEMEASURE", "mPagerAdapter.notifyDataSetChanged(): " + (System.currentTimeMillis() - time2))
                val time3 = System.currentTimeMillis()
                updateBottomBar()
                Log.d("TIMEMEASURE", "mPagerAdapter.notifyDataSetChanged(): " + (System.currentTimeMillis() - time3))
            }
        }
        updateReviewResponses()
        Log.d("TIMEMEASURE", "onPageDataChanged: " + page.toString().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0] + " time: " + (System.currentTimeMillis() - time))
    }

    override fun onGetPage(key: String): Page {
        Log.d(TAG, "onGetPage > key: $key")
        return mFormPages.findByKey(key)
    }

    /**
     * Copies the model's current answers into the response before handing it to saveState.
     */
    override fun savePendingSurveyState() {
        mFormResponse.setResponseStack(mFormPages.getResponseStack())
        saveState(mFormResponse)
    }

    // The review page and pages built for a question read the answers of the page sequence.
    private val reviewResponses = MutableLiveData<List<QuestionAndResponse>>()

    /**
     * Emits one entry per page in sequence order, holding the question and its current value,
     * display text, time and type.
     */
    private fun updateReviewResponses() {
        reviewResponses.value = mCurrentPageSequence.map {
            QuestionAndResponse(it.mQuestion, QuestionResponseItem(it.mQuestion.id, it.getResponseValue(),
                    it.getResponseDisplay(), it.time, it.mQuestion.type))
        }
    }

    override fun getResponsesLiveData(): LiveData<List<QuestionAndResponse>> = reviewResponses

    override fun onEditScreenAfterReview(questionId: Int) {
        // Picks the last page of the question and edits it by key; the response getters below use
        // the first page of the question.
        mCurrentPageSequence.lastOrNull { it.mQuestion.id == questionId }?.let { onEditScreenAfterReview(it.key) }
    }

    private fun pageOfQuestion(questionId: Int): Page? = mCurrentPageSequence.firstOrNull { it.mQuestion.id == questionId }

    override fun getQuestionResponseDisplay(questionId: Int): String? = pageOfQuestion(questionId)?.getResponseDisplay()

    override fun getQuestionResponseValue(questionId: Int): String? = pageOfQuestion(questionId)?.getResponseValue()

    override fun setQuestionResponse(questionId: Int, display: String, value: String?) {
        pageOfQuestion(questionId)?.setResponse(display, value)
    }

    /**
     * Open with an empty body, so persisting the in-progress response is left to subclasses.
     */
    open fun saveState(responseJson: FormResponseJson) {
    }

    /**
     * The cut-off is the index of the first required page that is not completed, or size + 1 when
     * there is none; it returns true only when the value changed, which is when the adapter needs
     * refreshing.
     */
    private fun recalculateCutOffPage(): Boolean {
        var cutOffPage = mCurrentPageSequence.size + 1
        for (i in 0 until mCurrentPageSequence.size) {
            val page = mCurrentPageSequence[i]
            if (page.isRequired() && !page.isCompleted) {
                cutOffPage = i
                break
            }
        }
        // For example, five pages with page 2 required and empty give 2, so the adapter shows
        // pages 0 to 2; once all are complete the value is 6, and the count becomes min(7, 6) = 6,
        // adding the review page at index 5.
        if (mPagerAdapter.cutOffPage != cutOffPage) {
            mPagerAdapter.cutOffPage = cutOffPage
            return true
        }
        return false
    }

    override fun setLocationListener(locationListener: SimpleLocationListener?) {
        simpleLocationListener = locationListener
    }

    /**
     * Without the fine location permission it only asks for it, and onRequestPermissionsResult
     * calls back here once granted; with it, all three providers report with no minimum time or
     * distance.
     */
    @SuppressLint("MissingPermission")
    override fun startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_FINE_LOCATION)
        } else {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0F, this)
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0F, this)
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0F, this)
        }

    }

    /**
     * A single removeUpdates call stops all three providers, since they share this activity as
     * listener.
     */
    override fun stopLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_FINE_LOCATION)
            return
        }
        locationManager.removeUpdates(this)
    }

    /**
     * On a fine location result it restarts the updates when granted and otherwise tells the
     * location listener; every result is then also passed to requestPermissionListener.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_FINE_LOCATION -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startLocationUpdates()
                } else {
                    simpleLocationListener!!.permissionNotGranted()
                }
            }
        }
        requestPermissionListener?.onRequestPermission(requestCode, permissions, grantResults)
    }

    override fun onProviderDisabled(provider: String) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

    /**
     * Fixes from any provider are forwarded unfiltered to the current location listener, if one is
     * set.
     */
    override fun onLocationChanged(location: Location) {
        simpleLocationListener?.onLocationChanged(location)
    }

    override fun setRequestPermissionListener(requestPermissionListener: RequestPermissionListener?) {
        this.requestPermissionListener = requestPermissionListener
    }

    override fun hasPermission(permission: String): Boolean = ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    override fun requestPermission(permissions: Array<String>, requestCode: Int) =
            ActivityCompat.requestPermissions(this, permissions, requestCode)

    /**
     * Locks the pager's swiping while a signature is being drawn, and unlocks it once drawing
     * finishes.
     */
    override fun onSignatureStarted() {
        mPager.lockSwipe()
    }

    override fun onSignatureFinished() {
        mPager.unlockSwipe()
    }

    /**
     * Positions 0 to size - 1 map to pages in mCurrentPageSequence, and position size is the
     * review page; the count stops at the cut-off, so pages past the first incomplete required
     * page cannot be reached.
     */
    inner class MyPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private var mPrimaryItem: Fragment? = null

        /**
         * A negative value is stored as Integer.MAX_VALUE, which leaves the count bounded only by
         * the sequence size.
         */
        internal var cutOffPage: Int = 0
            set(page) {
                field = if (page < 0) Integer.MAX_VALUE else page
            }

        override fun getItem(i: Int): Fragment {
            if (i >= mCurrentPageSequence.size) {
                return ReviewFragment()
            }

            return mCurrentPageSequence[i].createFragment()
        }

        /**
         * Every fragment except the primary one reports POSITION_NONE, so notifyDataSetChanged
         * rebuilds them from the current sequence while the visible one stays.
         */
        override fun getItemPosition(`object`: Any): Int {
            return if (`object` === mPrimaryItem) {
                // Re-use the current fragment (its position never changes)
                PagerAdapter.POSITION_UNCHANGED
            } else PagerAdapter.POSITION_NONE
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            super.setPrimaryItem(container, position, `object`)
            // Remembers the visible fragment for getItemPosition.
            mPrimaryItem = `object` as Fragment
        }

        override fun getCount(): Int {
            // An empty sequence still yields one position, the review page.
            return min(cutOffPage + 1, (if (mCurrentPageSequence.isEmpty()) 1 else mCurrentPageSequence.size + 1))
        }
    }

    companion object {
        const val PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1
        const val PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 2
        const val PERMISSION_REQUEST_CAMERA = 3

        /**
         * Request code checked in onRequestPermissionsResult to restart location updates.
         */
        const val PERMISSION_REQUEST_FINE_LOCATION = 0

        const val EXTRA_FORM = "extra_form"
        const val EXTRA_VEHICLE_TYPE = "extra_vehicle_type"
        const val EXTRA_CURRENT_PAGE = "extra_current_page"
        const val EXTRA_RESPONSES = "extra_responses"
        const val EXTRA_WORK_ID = "extra_work_id"
        const val EXTRA_CLIENT_ID = "extra_client_id"
        const val EXTRA_USER = "extra_user"
        const val EXTRA_LOCATION = "extra_location"
        const val EXTRA_EXTERNAL_PHONE = "extra_external_phone"
        const val EXTRA_CONTACT_EMAIL = "extra_contact_email"
        const val EXTRA_JOB_ID = "extra_job_id"

        // extras for returning results to this Activity's caller
        const val ID = "id"
        const val NAME = "name"
        const val TIMESTAMP = "timestamp"

        /**
         * When set, intent always opens the native FormActivity even for forms the Flutter screen
         * supports.
         */
        var forceNativeForms: Boolean = false

        /**
         * Question type strings the Flutter screen can render; a form goes to Flutter only if all
         * of its questions use one of these.
         */
        private val supportedForms: List<String> = listOf(
                "textbox",
                "number-2",
                "picker",
                "checkbox",
                "takepicture",
                "signature",
                "rating",
                "dateTime",
                "date",
                "timeOfDay",
                "send_to_contact",
                "money",
                "qr",
                "id_scan",
                "scan_doc",
                "grid"
        )

        /**
         * A form with null questions is not supported, while an empty question list counts as
         * supported, since all is true on an empty list.
         */
        fun isFormSupportedByFlutterImplementation(form: FormDef): Boolean {
            return form.questions?.all { supportedForms.contains(it.type) } ?: false
        }

        /**
         * Creates an intent that can be use to start a FormActivity
         */
        fun intent(context: Context,
                   form: FormDef,
                   workId: String? = null,
                   client: String? = null,
                   user: String? = null,
                   location: Location? = null,
                   externalPhone: ExternalPhone? = null,
                   contactEmail: String? = null,
                   jobId: Long? = null,
                   responsesStr: String? = null,
                   currentPage: Int? = null,
                   vehicleType: VehicleType = VehicleType.CAR): Intent {
            // Both branches put the same extras under the same keys, so either screen reads the
            // same inputs.
            val formSupportedByFlutterImplementation = isFormSupportedByFlutterImplementation(form)
            Log.v("FormActivity", "Form supported=${formSupportedByFlutterImplementation}")
            return if (!forceNativeForms && formSupportedByFlutterImplementation) {
                flutterIntent(
                        context, form, workId, client, user, location,
                        externalPhone, contactEmail, jobId, responsesStr,
                        currentPage, vehicleType)

            } else {
                Intent(context, FormActivity::class.java)
                        .putExtra(EXTRA_FORM, form)
                        .putExtra(EXTRA_VEHICLE_TYPE, vehicleType)
                        .putExtra(EXTRA_WORK_ID, workId)
                        .putExtra(EXTRA_CLIENT_ID, client)
                        .putExtra(EXTRA_USER, user)
                        .putExtra(EXTRA_LOCATION, location)
                        .putExtra(EXTRA_EXTERNAL_PHONE, externalPhone)
                        .putExtra(EXTRA_CONTACT_EMAIL, contactEmail)
                        .putExtra(EXTRA_JOB_ID, jobId)
                        .putExtra(EXTRA_RESPONSES, responsesStr)
                        .putExtra(EXTRA_CURRENT_PAGE, currentPage)
            }
        }

        /**
         * Returns an intent that starts FlutterFormsActivity on the cached Flutter engine.
         */
        private fun flutterIntent(
                context: Context,
                form: FormDef,
                workId: String?,
                clientId: String?,
                user: String?,
                location: Location?,
                externalPhone: ExternalPhone?,
                contactEmail: String?,
                jobId: Long?,
                responses: String?,
                currentPage: Int?,
                vehicleType: VehicleType
        ): Intent {
            // The engine id must match the key used in init, which must have run before this
            // intent is started.
            return Intent(context, FlutterFormsActivity::class.java)
                    .putExtra("cached_engine_id", "forms-flutter")
                    .putExtra(EXTRA_FORM, form)
                    .putExtra(EXTRA_VEHICLE_TYPE, vehicleType)
                    .putExtra(EXTRA_WORK_ID, workId)
                    .putExtra(EXTRA_CLIENT_ID, clientId)
                    .putExtra(EXTRA_USER, user)
                    .putExtra(EXTRA_LOCATION, location)
                    .putExtra(EXTRA_EXTERNAL_PHONE, externalPhone)
                    .putExtra(EXTRA_CONTACT_EMAIL, contactEmail)
                    .putExtra(EXTRA_JOB_ID, jobId)
                    .putExtra(EXTRA_RESPONSES, responses)
                    .putExtra(EXTRA_CURRENT_PAGE, currentPage)
        }

        /**
         * Initialise the Flutter engine. Only needs to be done once when the application is first created.
         */
        fun init(context: Context) {
            // Starts the engine on the default Dart entrypoint and caches it under the id that
            // flutterIntent passes to the Flutter activity.
            val flutterEngine = FlutterEngine(context)

            flutterEngine.dartExecutor.executeDartEntrypoint(
                    DartExecutor.DartEntrypoint.createDefault()
            )

            FlutterEngineCache
                    .getInstance()
                    .put("forms-flutter", flutterEngine)
        }
    }
}
