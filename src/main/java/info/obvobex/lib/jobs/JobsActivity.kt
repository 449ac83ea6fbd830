/*
 * Shows jobs in swipeable tabs linked to a TabLayout, each a JobsListFragment for one date range
 * or for jobs with no date. onCreate must take the host modules from the Application before
 * anything reads them. It then builds the pager, logs an analytics event on each page change, and
 * loads preferences in a coroutine to decide whether the create button shows. A JobsViewModel
 * count adds or drops the no-date tab, and fragments report counts back through JobsCountListener
 * to label tabs. Choices from the sorting bottom sheet go to whichever fragment the pager last
 * made primary.
 */
package info.obvobex.lib.jobs

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider

import info.obvobex.formslib.repository.FormsModule
import info.obvobex.lib.analytics.AnalyticsModule
import info.obvobex.lib.analytics.AnalyticsRepository
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.auth.logout.registerLogoutReceiver
import info.obvobex.lib.jobs.adapters.JobsAdapter
import info.obvobex.lib.jobs.analytics.JobAnalytics
import info.obvobex.lib.jobs.models.SortingOption
import info.obvobex.lib.jobs.repository.JobsModule
import info.obvobex.lib.jobs.ui.JobsSortingBottomSheet
import info.obvobex.lib.jobs.ui.SearchJobsDialogFragment
import info.obvobex.lib.log.LogModule
import info.obvobex.lib.log.Logger
import info.obvobex.lib.pois.PoisModule

import java.util.TimeZone

import kotlinx.android.synthetic.main.jobs_lib_activity_jobs.*
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.jetbrains.anko.support.v4.onPageChangeListener
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

class JobsActivity : AppCompatActivity(), JobsCountListener, JobsSortingBottomSheet.JobSortingClickListener {
    companion object {
        private const val EXTRA_STARTING_TAB = "start_tab"
        private const val EXTRA_SHOW_SUPERVISOR_FIELDS = "extra_show_supervisor_fields"
        const val FEATURE_DRAG_SORTING = true

        /**
         * Builds the launch Intent. startingTab defaults to Today here, but onCreate falls back to
         * Previous when the extra is absent, such as for an Intent not built by this method.
         */
        fun intent(context: Context,
                   startingTab: JobsTab = JobsTab.Today,
                   showSupervisorFields: Boolean = false): Intent {
            return Intent(context, JobsActivity::class.java)
                    .putExtra(EXTRA_STARTING_TAB, startingTab)
                    .putExtra(EXTRA_SHOW_SUPERVISOR_FIELDS, showSupervisorFields)
        }
    }

    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter
    private lateinit var jobsModule: JobsModule
    private lateinit var poisModule: PoisModule
    private lateinit var formsModule: FormsModule
    private lateinit var authApiClient: AuthApiClient
    private var logger: Logger? = null
    private val loadScope = MainScope()
    private lateinit var viewModel: JobsViewModel

    internal var analyticsRepository: AnalyticsRepository? = null
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED. A non-null result logs JOB_CREATED when analytics is
     * present, and a null result logs nothing.
     */
    private val newJobRequest = registerForActivityResult(NewJobActivity.CreateOrEditJobContract()) {
        it?.let {
            analyticsRepository?.apply {
                logEvent(JobAnalytics.Event.JOB_CREATED)
            }
        }
    }

    /**
     * The innermost block ends in an assignment, so it yields Unit. If any one of the four casts
     * fails, the chain yields null and the elvis throws. Logger and analytics are optional and
     * stay null when the Application lacks them.
     */
    private fun initModules() {
        (application as? JobsModule)?.let { jobModule ->
            (application as? PoisModule)?.let { poisModule ->
                (application as? FormsModule)?.let { formsModule ->
                    (application as? AuthApiClient)?.let { authApiClient ->
                        this.jobsModule = jobModule
                        this.poisModule = poisModule
                        this.formsModule = formsModule
                        this.authApiClient = authApiClient
                    }
                }
            }
        } ?: throw IllegalArgumentException("Must implement ${JobsModule::class.simpleName}, ${FormsModule::class.simpleName}, ${PoisModule::class.simpleName} and ${AuthApiClient::class.simpleName} in your application class")
        logger = (application as? LogModule)?.logger
        analyticsRepository = (application as? AnalyticsModule)?.analyticsRepository
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content must be set before the synthetic views (toolbar, viewPager, tabs, fab) are
        // touched. initModules must run before authApiClient and jobsModule are read.
        setContentView(R.layout.jobs_lib_activity_jobs)
        initModules()
        registerLogoutReceiver(this)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extra or missing extras bundle gives false, which is also passed to every tab
        // and to job creation.
        val showSupervisorFields = intent?.extras?.getBoolean(EXTRA_SHOW_SUPERVISOR_FIELDS) ?: false
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager,
                showSupervisorFields)

        val startingTab = intent?.extras?.getSerializable(EXTRA_STARTING_TAB) as? JobsTab ?: JobsTab.Previous

        viewPager.adapter = mSectionsPagerAdapter
        // JobsTab.value doubles as the pager position, which holds while currentTabs stays in enum
        // order. The item is set before the listener below is attached, so that listener does not
        // log the starting tab.
        viewPager.currentItem = startingTab.value

        tabs.setupWithViewPager(viewPager)
        viewPager.onPageChangeListener {
            onPageSelected {
                val jobsTab = JobsTab.toJobsTab(it)
                // WithoutDate, and any position that toJobsTab maps to it, reports the
                // without-date event.
                val event = when (jobsTab) {
                    JobsTab.Previous -> JobAnalytics.Event.JOBS_PREVIOUS_VIEWED
                    JobsTab.Today -> JobAnalytics.Event.JOBS_TODAY_VIEWED
                    JobsTab.Tomorrow -> JobAnalytics.Event.JOBS_TOMORROW_VIEWED
                    JobsTab.NextTwoWeeks -> JobAnalytics.Event.JOBS_NEXT_2_WEEKS_VIEWED
                    else -> JobAnalytics.Event.JOBS_WITHOUT_DATE_VIEWED
                }
                analyticsRepository?.logEvent(event)
            }
        }

        // Runs on the main thread and is cancelled in onDestroy. Visibility and the click handler
        // are set only once the preferences return.
        loadScope.launch {
            val prefs = authApiClient.getStsaPrefs()
            fab.apply {
                visibility = if (prefs.jobsCreate) View.VISIBLE else View.GONE
                setOnClickListener {
                    if (prefs.jobsCreate) {
                        newJobRequest.launch(NewJobActivity.CreateOrEditJobContract.Input.Create(
                                showSupervisorFields))
                    }
                }
            }
        }
        // Set up after mSectionsPagerAdapter is assigned, because the observer adds and removes
        // tabs on it.
        viewModel = setUpViewModel()
    }

    private fun setUpViewModel() = ViewModelFactory(application).let { getViewModelFactory ->
        ViewModelProvider(this, getViewModelFactory).get(JobsViewModel::class.java)
    }.apply {
        // All five tabs exist at start. A null or zero count removes WithoutDate and a positive
        // count puts it back. addTab and removeTab ignore repeats, so identical emissions cause no
        // pager refresh.
        countJobsWithoutDate.observe(this@JobsActivity) { count ->
            if (count != null && count > 0) {
                mSectionsPagerAdapter.addTab(JobsTab.WithoutDate)
            } else {
                mSectionsPagerAdapter.removeTab(JobsTab.WithoutDate)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.jobs_menu, menu)
        // The reset-order item is hidden each time the menu is created.
        menu.findItem(R.id.jobs_reset_order).apply {
            isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.jobs_search -> {
                showJobsSearchDialog()
                return true
            }
            R.id.jobs_reset_order -> {
                logger?.w("Clearing jobs order")
                jobsModule.resetJobsOrder()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun showJobsSearchDialog() {
        val dialog = SearchJobsDialogFragment()
        val ft = supportFragmentManager.beginTransaction()
        dialog.show(ft, "SearchJobsDialogFragmentTag")
    }

    /**
     * fragmentId is used directly as the tab index. For example, a tab titled T with count 3 shows
     * "T (3)", and a count of 0 restores the bare title.
     */
    override fun onJobsCountChanged(fragmentId: Int, count: Int) {
        tabs.getTabAt(fragmentId)?.let { tab ->
            val title = viewPager.adapter?.getPageTitle(fragmentId)
            if (count > 0) {
                tab.text = StringBuilder().append(title).append(" (").append(count).append(')').toString()
            } else {
                tab.text = title.toString()
            }
        }
    }

    override fun onClosedJobsCountChanged(count: Int) {
        // Always labels position 1, which is the Today tab while tabs stay in enum order.
        val fragmentId = 1
        tabs.getTabAt(fragmentId)?.let { tab ->
            val title = viewPager.adapter?.getPageTitle(fragmentId)
            if (count > 0) {
                tab.text = StringBuilder().append(title).append(" (").append(count).append(')').toString()
            } else {
                tab.text = title.toString()
            }
        }
    }

    override fun onDestroy() {
        // Cancelling stops the preferences coroutine from configuring the fab once the activity is
        // being destroyed.
        loadScope.cancel()
        super.onDestroy()
    }

    override fun onTimeSelected(dialog: Dialog?) {
        // currentFragment is whatever setPrimaryItem last received. When it is null or not a
        // JobsListFragment, the choice is ignored. The same holds for the distance and status
        // callbacks below.
        val currentFragment = mSectionsPagerAdapter.currentFragment
        if (currentFragment is JobsListFragment) {
            currentFragment.setSorting(SortingOption.HOUR)
        }
    }

    override fun onDistanceSelected(dialog: Dialog?) {
        val currentFragment = mSectionsPagerAdapter.currentFragment
        if (currentFragment is JobsListFragment) {
            currentFragment.setSorting(SortingOption.DISTANCE)
        }
    }

    override fun onStatusSelected(dialog: Dialog?) {
        val currentFragment = mSectionsPagerAdapter.currentFragment
        if (currentFragment is JobsListFragment) {
            currentFragment.setSorting(SortingOption.STATUS)
        }
    }

    inner class SectionsPagerAdapter(fm: FragmentManager,
                                     private val showSupervisorFields: Boolean = false) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Starts with every tab, WithoutDate included, and its size drives getCount.
         */
        private val currentTabs = JobsTab.values().toMutableList()

        var currentFragment: Fragment? = null
            private set

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            // Keeps a reference to the page the pager shows, so the sorting callbacks can reach
            // it.
            if (currentFragment != obj) {
                currentFragment = obj as Fragment
            }
            super.setPrimaryItem(container, position, obj)
        }

        override fun getItem(position: Int): Fragment {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for a position.
            // These dates are therefore fixed when that fragment is created, using the device's
            // default time zone.
            val now = LocalDate.now(DateTimeZone.forTimeZone(TimeZone.getDefault()))
            // Local date of epoch instant 0, used as the far start of the Previous range.
            val epoch = LocalDate(0).toString("yyyy-MM-dd")
            val today = now.toString("yyyy-MM-dd")
            // Ranges chain end to start. With today as day D, Today gets D to D+1, Tomorrow gets
            // D+1 to D+2, and NextTwoWeeks gets D+2 to D+14.
            val tomorrow = now.plusDays(1).toString("yyyy-MM-dd")
            val afterTomorrow = now.plusDays(2).toString("yyyy-MM-dd")
            val futureDate = now.plusWeeks(2).toString("yyyy-MM-dd")

            val tabId = JobsTab.toJobsTab(position)
            return when (tabId) {
                JobsTab.Previous ->
                    JobsListFragment.newInstance(position, epoch, today,
                            getString(R.string.no_previous_jobs),
                            orientation = JobsAdapter.Orientation.DESC,
                            showSupervisorFields = showSupervisorFields)
                JobsTab.Today ->
                    JobsListFragment.newInstance(position, today, tomorrow,
                            getString(R.string.no_jobs_scheduled_for_today),
                            showSortingButton = true,
                            showSupervisorFields = showSupervisorFields)
                JobsTab.Tomorrow ->
                    JobsListFragment.newInstance(position, tomorrow, afterTomorrow,
                            getString(R.string.no_jobs_scheduled_for_tomorrow),
                            showSortingButton = true,
                            showSupervisorFields = showSupervisorFields)
                JobsTab.NextTwoWeeks ->
                    JobsListFragment.newInstance(position, afterTomorrow, futureDate,
                            getString(R.string.no_jobs_scheduled_for_the_next_2_weeks),
                            showSupervisorFields = showSupervisorFields)
                else ->
                    JobsListFragment.newInstance(position, null, null, null,
                            showSupervisorFields = showSupervisorFields)
            }
        }

        override fun getCount() = currentTabs.size

        override fun getPageTitle(position: Int): CharSequence? {
            // Position 4, and any other position outside 0 to 3, uses the completed_jobs string.
            return when (JobsTab.toJobsTab(position)) {
                JobsTab.Previous -> getString(R.string.previous)
                JobsTab.Today -> getString(R.string.today)
                JobsTab.Tomorrow -> getString(R.string.tomorrow)
                JobsTab.NextTwoWeeks -> getString(R.string.next_two_weeks)
                else -> getString(R.string.completed_jobs)
            }
        }

        fun removeTab(tab: JobsTab) {
            // The contains check skips notifyDataSetChanged when nothing would change.
            if (currentTabs.contains(tab)) {
                currentTabs.remove(tab)
                notifyDataSetChanged()
            }
        }

        fun addTab(tab: JobsTab) {
            if (!currentTabs.contains(tab)) {
                currentTabs.add(tab)
                // Enum natural order is declaration order, so sorting keeps WithoutDate last and
                // each position equal to its JobsTab.value.
                currentTabs.sort()
                notifyDataSetChanged()
            }
        }

    }

    /**
     * Each value equals the constant's declaration index. toJobsTab maps any other integer, such
     * as 5 or -1, to WithoutDate.
     */
    enum class JobsTab(val value: Int) {
        Previous(0),
        Today(1),
        Tomorrow(2),
        NextTwoWeeks(3),
        WithoutDate(4);

        companion object {
            fun toJobsTab(value: Int) = when (value) {
                Previous.value -> Previous
                Today.value -> Today
                Tomorrow.value -> Tomorrow
                NextTwoWeeks.value -> NextTwoWeeks
                else -> WithoutDate
            }
        }
    }
}
