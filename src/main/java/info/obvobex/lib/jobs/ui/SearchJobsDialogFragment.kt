/*
 * Runs a full-screen job search dialog: each edit of the search field is passed to
 * SearchJobsViewModel.updateSearchQuery. LiveData observers then fill the JobsAdapter, switch the
 * empty-state message and show or hide the clear button. The view model is scoped to this
 * fragment, so its state survives as long as the fragment does. Tapping a result dismisses the
 * dialog and opens JobActivity for that job's localId.
 */
package info.obvobex.lib.jobs.ui

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT

import androidx.core.widget.doOnTextChanged
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import info.obvobex.lib.jobs.JobActivity
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.ViewModelFactory
import info.obvobex.lib.jobs.adapters.JobsAdapter
import info.obvobex.lib.jobs.adapters.JobsListClickListener
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.SortingOption

import kotlinx.android.synthetic.main.fragment_jobs_search_dialog.view.*

import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.textResource

internal class SearchJobsDialogFragment : DialogFragment(), JobsListClickListener {

    /**
     * The adapter is lazy because requireContext only works once the fragment is attached.
     */
    private val jobsAdapter: JobsAdapter by lazy {
        JobsAdapter(requireContext(), this, null, JobsAdapter.Orientation.DESC)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated runs after the dialog has been built, so its window exists when the
        // animation style is applied.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogStyle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before onCreateDialog builds the dialog from it.
        setStyle(STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onStart() {
        super.onStart()
        // Window size can only be set once the window exists, so MATCH_PARENT is applied here to
        // make the dialog fill the screen.
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_jobs_search_dialog, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().toolbar.setNavigationOnClickListener { dismiss() }
        requireView().jobs_search_recyclerview.adapter = jobsAdapter
        // OPEN KEYBOARD
        requireView().jobs_search_edittext.forceShowKeyboard(requireContext())
        requireView().jobs_search_close_search.setOnClickListener {
            // Clearing the text fires doOnTextChanged, so the view model also receives the empty
            // query.
            requireView().jobs_search_edittext.setText("")
        }
        setUpViewModel()
    }

    private fun setUpViewModel() {
        // The factory needs the Application, so the fragment must already be attached.
        require(activity != null) { "getViewModel has to be called after fragment is attached to activity" }
        val factory = ViewModelFactory(activity!!.application, null, null)
        val model = ViewModelProvider(this, factory).get(SearchJobsViewModel::class.java)
        model.initialMessageEnabled
                .observe(viewLifecycleOwner, Observer { enableStartMessage(it) })
        model.jobStatuses
                .observe(viewLifecycleOwner, Observer { jobsAdapter.setJobStatuses(it) })
        model.jobsSearchResult.observe(viewLifecycleOwner,
                Observer {
                    Log.d("JOBS_SEARCH", "Result: ${it.size}")
                    // When the result list is empty, the message layout is shown. Which image and
                    // title it carries is decided separately by initialMessageEnabled.
                    if (it.isEmpty()) showMessage()
                    else hideMessage()
                    jobsAdapter.setData(it)
                }
        )
        model.showClearButton.observe(viewLifecycleOwner, Observer {
            // INVISIBLE keeps the button's space in the layout, so the search field does not shift
            // as it appears and disappears.
            requireView().jobs_search_close_search.visibility = (if (it) View.VISIBLE else View.INVISIBLE)
        })
        // CONNECT SEARCH EDITTEXT TO VIEWMODEL
        requireView().jobs_search_edittext.doOnTextChanged { text, _, _, _ ->
            model.updateSearchQuery(text.toString())
        }
    }

    /**
     * A true value shows the "start searching" prompt; a false value shows the "no results"
     * prompt.
     */
    private fun enableStartMessage(enable: Boolean) {
        if (enable) {
            requireView().jobs_search_message_image.setImageResource(R.drawable.ic_searching_person)
            requireView().jobs_search_message_title.textResource = R.string.jobs_search_start_title
        } else {
            requireView().jobs_search_message_image.setImageResource(R.drawable.ic_no_results_person)
            requireView().jobs_search_message_title.textResource = R.string.jobs_search_no_results_title
        }
    }

    private fun showMessage() {
        requireView().jobs_search_message_layout.visibility = View.VISIBLE
    }

    private fun hideMessage() {
        requireView().jobs_search_message_layout.visibility = View.GONE
    }

    override fun onJobClicked(job: Job) {
        // The dialog is dismissed before JobActivity is started with request code 1 and the job's
        // localId under "extra_job".
        dialog?.dismiss()
        AnkoInternals.createIntent(requireActivity(), JobActivity::class.java, arrayOf<Pair<String, Any?>>())
            .putExtra("extra_job", job.localId)
            .apply { startActivityForResult(this, 1) }
    }

    override fun onSortClicked(currentSortingOption: SortingOption) {
        // not possible
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Closes the keyboard that onViewCreated forced open.
        requireView().jobs_search_edittext.hideSoftKeyboard(requireContext())
    }

    companion object {
        const val TAG = "SearchJobsDialogFragmentTag"
    }
}
