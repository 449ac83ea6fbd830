/*
 * Lists jobs in a RecyclerView, configured by the arguments that newInstance writes and fed by
 * LiveData from JobsListViewModel. onCreateView runs initModules and then setUp, which reads the
 * arguments, builds the adapter with the sort option stored for this fragmentId and attaches the
 * view-lifecycle observers; onViewCreated then wires the list, drag reordering and
 * pull-to-refresh. Dragged order is saved through the view model as a map from localId to
 * position, and sort choices are saved per fragmentId. While the fragment is resumed, a broadcast
 * receiver refreshes single jobs and the adapter gets the last known location; returning from
 * JobActivity shows a completion dialog or highlights the job's row.
 */
package info.obvobex.lib.jobs

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.airbnb.lottie.LottieAnimationView

import info.obvobex.formslib.repository.FormsModule
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.jobs.adapters.Item
import info.obvobex.lib.jobs.adapters.JobDragListener
import info.obvobex.lib.jobs.adapters.JobsAdapter
import info.obvobex.lib.jobs.adapters.JobsListClickListener
import info.obvobex.lib.jobs.adapters.JobsUpdateListener
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.SortingOption
import info.obvobex.lib.jobs.repository.JobsModule
import info.obvobex.lib.jobs.ui.JobsSortingBottomSheet
import info.obvobex.lib.log.LogModule
import info.obvobex.lib.log.Logger
import info.obvobex.lib.pois.PoisModule

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class JobsListFragment : Fragment(), JobsListClickListener, JobDragListener, JobsUpdateListener {
    /**
     * Stays null when the application does not implement LogModule, so every log call is
     * null-safe.
     */
    private var logger: Logger? = null

    /**
     * Key for the stored sort option and the id reported with job counts, so fragments sharing one
     * host keep separate sorting and counters.
     */
    private var fragmentId: Int = 0
    private var emptyMessage: String = ""
    private var showAddJobSuggestion: Boolean = false
    private var showCounter: Boolean = true
    private var showSupervisorFields: Boolean = false

    private lateinit var mAdapter: JobsAdapter
    private lateinit var jobsListViewModel: JobsListViewModel

    private var itemTouch: ItemTouchHelper? = null
    /**
     * Limits the permission prompt to one per fragment instance, even across repeated onResume
     * calls.
     */
    private var hasRequestedLocationPermission = false
    private lateinit var jobsModule: JobsModule
    private lateinit var authApiClient: AuthApiClient
    /**
     * Main-thread scope for the preferences lookup; onDestroyView cancels only its children, so
     * the scope stays usable for a recreated view.
     */
    private val prefsScope = MainScope()

    /**
     * Set only when the attached context implements JobsCountListener; otherwise counts are
     * silently not reported.
     */
    private var mJobsCountListener: JobsCountListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is JobsCountListener) mJobsCountListener = context
    }

    private fun initModules() {
        val app = requireContext().applicationContext
        logger = (app as? LogModule)?.logger
        // The application context must implement all four module interfaces; a missing one fails
        // fast here, before setUp touches jobsModule.
        if (app !is JobsModule || app !is PoisModule || app !is FormsModule || app !is AuthApiClient)
            throw IllegalArgumentException(
            "Must implement ${JobsModule::class.simpleName}, " +
                    "${PoisModule::class.simpleName} and ${AuthApiClient::class.simpleName} in your " +
                    "application class"
        )
        jobsModule = app
        authApiClient = app
    }

    private fun setUp() {
        // The elvis defaults apply only when there is no arguments Bundle at all; a Bundle missing
        // a key gives the getter's own default instead.
        fragmentId = arguments?.getInt("extra_id") ?: 0
        showCounter = arguments?.getBoolean("extra_show_counter") ?: true
        showSupervisorFields = arguments?.getBoolean("extra_show_supervisor_fields") ?: false
        val startDate = arguments?.getString("extra_start_time")
        val endDate = arguments?.getString("extra_end_time")
        val sortingMenuButtonVisible = arguments?.getBoolean("extra_show_sorting_button") ?: false
        // newInstance may store a null message, and a null here falls back to the string resource.
        emptyMessage = arguments?.getString("extra_error_message") ?: getString(R.string.no_jobs_for_this_period)
        showAddJobSuggestion = arguments?.getBoolean("extra_show_add_job_suggestion") ?: false
        val orientation = arguments?.getSerializable("extra_orientation") as? JobsAdapter.Orientation ?: JobsAdapter.Orientation.ASC
        // Sort option persisted by setSorting for this fragmentId, so the chosen order survives
        // view recreation.
        val lastSortingOption = jobsModule.jobsRepository.lastSortingOptionForKey(fragmentId)
        // Built on every onCreateView, so each new view gets a fresh adapter; this must run before
        // onViewCreated assigns it to the RecyclerView.
        mAdapter = JobsAdapter(
            requireContext(), this, this,
            orientation, sortingMenuButtonVisible, lastSortingOption, showSupervisorFields
        )
        setUpViewModels(startDate, endDate)
    }

    private fun setUpViewModels(startDate: String?, endDate: String?) {
        // Requires an attached activity, because the factory needs the Application.
        val application = activity?.application ?: throw IllegalArgumentException(
            "getViewModel has to be called after fragment is attached to activity"
        )
        // The dates are null unless newInstance received both of them.
        val factory = ViewModelFactory(application, startDate, endDate)
        jobsListViewModel = ViewModelProvider(this, factory)[JobsListViewModel::class.java]
        jobsListViewModel.let {
            // Observers use viewLifecycleOwner, so they are removed when the view is destroyed and
            // re-added the next time setUp runs.
            it.jobStatuses.observe(viewLifecycleOwner) { result ->
                mAdapter.setJobStatuses(result)
            }
            // users may be null, in which case no user data reaches the adapter.
            it.users?.observe(viewLifecycleOwner) { result ->
                mAdapter.setUsers(result)
            }
        }
        jobsListViewModel.jobs.observe(viewLifecycleOwner) { jobs ->
            bindJobs(jobs)
        }
        // A null value is treated as not refreshing.
        jobsListViewModel.swipeRefreshProgressVisible.observe(viewLifecycleOwner) { visible ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                visible ?: false
        }
    }

    private fun bindJobs(jobs: List<Item.JobItem>) {
        // For an empty list the adapter keeps its previous data and only the views are swapped,
        // hiding the stale rows behind the empty-message layout.
        if (jobs.isNotEmpty()) {
            mAdapter.setData(jobs)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.emptyListMessageLayout).visibility = View.GONE
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.emptyListMessageLayout).visibility = View.VISIBLE
        }
        // Reports the full size, including 0 for an empty list, keyed by fragmentId.
        if (showCounter) mJobsCountListener?.onJobsCountChanged(fragmentId, jobs.size)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Order matters: setUp reads jobsModule, which initModules assigns.
        initModules()
        setUp()
        return inflater.inflate(R.layout.jobs_lib_fragment_active_jobs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.txtNoJobs).text = emptyMessage

        // Shows the add-job hint only when the argument asks for it and the fetched preferences
        // allow creating jobs.
        prefsScope.launch {
            val prefs = authApiClient.getStsaPrefs()
            requireView().findViewById<LinearLayout>(R.id.addJobsSuggestionLayout).visibility =
                if (showAddJobSuggestion && prefs.jobsCreate) View.VISIBLE else View.GONE
        }

        val mLayoutManager = LinearLayoutManager(requireContext())
        val mRecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = mLayoutManager
        val mDividerItemDecoration = DividerItemDecoration(
            mRecyclerView.context, mLayoutManager.orientation
        )
        ContextCompat.getDrawable(requireContext(), R.drawable.divider_horizontal)?.let {
            mDividerItemDecoration.setDrawable(it)
        }
        mRecyclerView.addItemDecoration(mDividerItemDecoration)
        // The callback gets the adapter, the refresh layout and this fragment as its listener.
        val callback = DragJobItemCallback(
            mAdapter, requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout), this
        )
        // Kept in a field so onStartDrag can begin a drag from a row's handle; cleared in
        // onDestroyView.
        itemTouch = ItemTouchHelper(callback).apply { attachToRecyclerView(mRecyclerView) }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.colorAccent))
        // Pull-to-refresh only asks the view model to reload; the spinner is driven by the
        // swipeRefreshProgressVisible observer.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            jobsListViewModel.updateJobs()
        }
    }

    /**
     * Receives the list in its new on-screen order after a drag.
     */
    override fun onJobsUpdated(jobs: List<Job>) {
        logger?.v("Updated jobs order $jobs")
        // Maps each job's local id to its position in the list
        val jobPositionsById = jobs.mapIndexed { index, job ->
            Pair(job.localId, index)
        }.toMap()
        logger?.v("Jobs order to store $jobPositionsById")
        jobsListViewModel.storeJobsSorting(jobPositionsById)
    }

    override fun onDestroyView() {
        itemTouch = null
        // Only the running children are cancelled, so a view recreated on this same instance
        // runs the prefs coroutine again.
        prefsScope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        itemTouch?.startDrag(viewHolder)
    }

    override fun onResume() {
        // Registered here and unregistered in onPause, so notification broadcasts are handled only
        // while the fragment is resumed.
        ContextCompat.registerReceiver(
            requireContext(), jobFromNotificationReceiver, IntentFilter("job_from_notification_action"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // On the first resume without permission it asks once and skips the location for now;
        // later resumes go to the else branch, which passes null while permission is still
        // missing.
        if (missingLocationPermission() && !hasRequestedLocationPermission) {
            hasRequestedLocationPermission = true
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_PERMISSION_LOCATION
            )
        } else {
            setCurrentLocation(getLatestLocation())
        }
        super.onResume()
    }

    private fun missingLocationPermission() = ActivityCompat.checkSelfPermission(
        requireContext(), Manifest.permission.ACCESS_FINE_LOCATION
    ) != PackageManager.PERMISSION_GRANTED

    private fun setCurrentLocation(location: Location?) {
        mAdapter.setLocation(location)
    }

    /**
     * Uses only cached fixes, trying GPS, then network, then passive; it returns null when none is
     * cached or permission is missing.
     */
    private fun getLatestLocation(): Location? {
        if (missingLocationPermission()) return null

        val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            ?: locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
    }

    override fun onPause() {
        requireActivity().unregisterReceiver(jobFromNotificationReceiver)
        super.onPause()
    }

    /**
     * Starts the job_lib activity.
     * Called by the adapter when the job in the list is clicked and the activity should
     * navigate to detailed view
     */
    override fun onJobClicked(job: Job) {
        // showSupervisorFields is passed on so the detail screen matches this list's mode.
        jobActivityRequest.launch(JobActivity.Contract.Input(jobLocalId = job.localId, showSupervisorFields = showSupervisorFields))
    }

    override fun onSortClicked(currentSortingOption: SortingOption) {
        // The sheet is told whether distance sorting is possible, which depends on the adapter's
        // location state.
        JobsSortingBottomSheet.newInstance(currentSortingOption, mAdapter.isDistanceEnabled)
            .show(requireActivity().supportFragmentManager, "jobs_lib_sorting_bottom_sheet_dialog_fragment")
    }

    /**
     * Defines a Broadcast receiver informed when a Push Notification Job is clicked
     * Then updates the information of that [Job]
     */
    private val jobFromNotificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // getLong yields a non-null Long whenever extras exist, so the null check only skips
            // intents that carry no extras.
            val notificationId = intent?.extras?.getLong("job_from_notification_id_extra")
            if (null != notificationId) {
                jobsListViewModel.updateSingleJob(notificationId)
            }
        }
    }

    /**
     * Registered as a property initializer, so the launcher exists before the fragment is created,
     * as the Activity Result API requires.
     */
    private val jobActivityRequest = registerForActivityResult(JobActivity.Contract()) {
        // A completed job gets the completion dialog with its objective; any other result briefly
        // highlights the job's row.
        if (it.actionTaken == JobActivity.Contract.Action.Completed) showCompleteJobDialog(it.jobObjective)
        else highlightBackgroundOfJobView(it.jobLocalId)
    }

    private fun highlightBackgroundOfJobView(jobLocalId: Long?) {
        // Does nothing when the adapter has no job with that localId.
        mAdapter.getIndexOfJobWithLocalId(jobLocalId)?.let { index ->
            val jobView = requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager?.findViewByPosition(index)
            // Fades from light gray to white over 500 ms; the ArgbEvaluator blends each color
            // channel rather than interpolating the packed int.
            ObjectAnimator.ofInt(jobView, "backgroundColor", ContextCompat.getColor(requireContext(), R.color.light_gray_opaque), Color.WHITE).apply {
                duration = 500
                setEvaluator(ArgbEvaluator())
                start()
            }
        }
    }

    private fun showCompleteJobDialog(jobObjective: String?) {
        @SuppressLint("InflateParams")
        val view = View.inflate(requireContext(), R.layout.jobs_lib_job_complete_dialog, null)
        val checkedJobGifImg = view.findViewById<LottieAnimationView>(R.id.check_animation_view)

        // The X scale goes from 0 to 1 and the Y scale stays at 1, so over 5000 ms the overlay
        // grows across the width only.
        val scaleAnimation = ScaleAnimation(
            0f, 1.0f,
            1.0f, 1.0f //Animation on width only
        )
        scaleAnimation.interpolator = LinearInterpolator()
        scaleAnimation.duration = 5000

        jobObjective?.let {
            view.findViewById<TextView>(R.id.txtJobName).text = it
        }
        val alertDialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .create()
        view.findViewById<CardView>(R.id.btnContinue).setOnClickListener {
            alertDialog.dismiss()
        }
        scaleAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            // Auto-dismisses the dialog once the 5-second overlay finishes, if the user has not
            // tapped Continue first.
            override fun onAnimationEnd(animation: Animation?) {
                alertDialog.dismiss()
            }

            override fun onAnimationRepeat(animation: Animation?) {}

        })
        // Both animations start only when the dialog is actually shown, not when it is built.
        alertDialog.setOnShowListener {
            checkedJobGifImg.playAnimation()
            view.findViewById<View>(R.id.over_view).startAnimation(scaleAnimation)
        }
        // Detaching the listener on dismiss keeps a later onAnimationEnd from dismissing an
        // already closed dialog.
        alertDialog.setOnDismissListener { scaleAnimation.setAnimationListener(null) }
        alertDialog.show()
    }

    /**
     * Applies the option to the current list and persists it under fragmentId, where setUp reads
     * it back on the next view creation.
     */
    fun setSorting(sortingOption: SortingOption) {
        mAdapter.setSortOption(sortingOption)
        jobsModule.jobsRepository.setLastSortingOptionForKey(fragmentId, sortingOption)
    }

    companion object {
        fun newInstance(
            fragmentId: Int, startDate: String?, endDate: String?, emptyMessage: String?,
            showAddJobSuggestion: Boolean = false,
            orientation: JobsAdapter.Orientation = JobsAdapter.Orientation.ASC,
            showCounter: Boolean = true,
            showSortingButton: Boolean = false,
            showSupervisorFields: Boolean = false,
        ) = JobsListFragment().apply {
            arguments = Bundle().apply {
                putInt("extra_id", fragmentId)
                putString("extra_error_message", emptyMessage)
                putBoolean("extra_show_add_job_suggestion", showAddJobSuggestion)
                putSerializable("extra_orientation", orientation)
                putBoolean("extra_show_counter", showCounter)
                putBoolean("extra_show_sorting_button", showSortingButton)
                // The dates are stored only as a pair; if either is null neither is written, so
                // setUp reads both as null.
                if (startDate != null && endDate != null) {
                    putString("extra_start_time", startDate)
                    putString("extra_end_time", endDate)
                }
                putBoolean("extra_show_supervisor_fields", showSupervisorFields)
            }
        }

        /**
         * Request code passed with the one-time location permission request in onResume.
         */
        private const val REQUEST_PERMISSION_LOCATION = 100
        const val REQUEST_JOB = 1
    }

}
