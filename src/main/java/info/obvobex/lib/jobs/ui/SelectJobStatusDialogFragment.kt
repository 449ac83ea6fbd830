/*
 * Shows a full-screen dialog listing job statuses and reports the one the user taps. newInstance
 * puts the status list and the current selection into the arguments Bundle. onCreateView keeps the
 * hosting activity as listener when it implements JobStatusSelectedListener. onViewCreated reads
 * the arguments and attaches JobStatusAdapter, which sorts and filters the list and marks the
 * current status. A tap moves the check mark, tells the listener and dismisses the dialog.
 */
package info.obvobex.lib.jobs.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.accentColor
import info.obvobex.lib.jobs.fetchColorResource
import info.obvobex.lib.jobs.parseColor
import info.obvobex.lib.jobs.sort

class SelectJobStatusDialogFragment : DialogFragment() {

    private var jobStatusSelectedListener: JobStatusSelectedListener? = null

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after the dialog has been created, so the window exists and can take the
        // DialogStyle enter and exit animations.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogStyle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate, before the dialog is built, so the dialog uses DialogStyle
        // as its theme.
        setStyle(STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onStart() {
        super.onStart()
        // The window is only available once the dialog is showing, so the full-width, full-height
        // size is applied in onStart.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val activity = requireActivity()
        // If the activity does not implement the interface, taps still update the list and dismiss
        // the dialog, but no selection is reported.
        if (activity is JobStatusSelectedListener) {
            jobStatusSelectedListener = activity
        }
        return inflater.inflate(R.layout.fragment_select_job_status, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setBackgroundColor(backgroundColor())
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
        // When the fragment was not made through newInstance, the arguments are null and both
        // values end up null.
        val jobStatuses = arguments?.getParcelableArrayList<JobStatus>(EXTRA_JOB_STATUSES)
        val currentJobStatus = arguments?.getParcelable(EXTRA_JOB_STATUS_SELECTED) as JobStatus?
        if (!jobStatuses.isNullOrEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.recyclerview).apply {
                adapter =
                    JobStatusAdapter(jobStatuses, currentJobStatus)
            }
        }
    }

    /**
     * Resolves the theme's colorPrimary attribute to a color for the toolbar.
     */
    private fun backgroundColor(): Int = requireContext().fetchColorResource(R.attr.colorPrimary)

    interface JobStatusSelectedListener {

        fun onJobStatusSelected(jobStatus: JobStatus)
    }

    /**
     * The adapter keeps its own copy of the selection, and a tap overwrites it, so the check mark
     * can move without re-reading the arguments.
     */
    inner class JobStatusAdapter(
        jobStatuses: List<JobStatus>,
        private var jobStatusSelected: JobStatus?
    ) : RecyclerView.Adapter<JobStatusAdapter.ViewHolder>() {
        // Only selectable statuses are offered, plus the one currently selected
        private val jobStatuses = jobStatuses.sort()
            .filter { it.isSelectable || it.id == jobStatusSelected?.id }

        override fun getItemCount() = jobStatuses.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.selectable_job_status_layout,
                parent,
                false
            )
            return ViewHolder(view)

        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val jobStatus = jobStatuses[position]
            // Selection is matched by id rather than by object identity, so a current status from
            // the Bundle still matches its list entry.
            val isSelected = jobStatus.id == jobStatusSelected?.id
            holder.apply {
                name.text = jobStatus.name
                selectedIcon.setColorFilter(requireContext().accentColor())
                selectedIcon.isVisible = isSelected
                val color = jobStatus.color.parseColor(requireContext())
                statusIcon.setColorFilter(color)
                clickableLayout.setBackgroundResource(if (isSelected) R.drawable.selectable_job_status_selected else R.drawable.selectable_job_status_not_selected)
                // The new row is refreshed first, then the row of the previous selection is found
                // by id and refreshed, so the old check mark and background are cleared.
                clickableLayout.setOnClickListener {
                    val previouslySelectedJobStatus = jobStatusSelected
                    jobStatusSelected = jobStatus
                    notifyItemChanged(position)
                    jobStatuses.indexOfFirst {
                        // With no previous selection every row yields false, so indexOfFirst
                        // returns -1 and no second refresh happens.
                        previouslySelectedJobStatus?.let { previous -> it.id == previous.id }
                            ?: false
                    }
                        .also { previousPosition -> if (previousPosition >= 0) notifyItemChanged(previousPosition) }
                    jobStatusSelectedListener?.onJobStatusSelected(jobStatus)
                    dismiss()
                }
            }
        }

        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            val statusIcon: ImageView = view.findViewById(R.id.selectable_job_status_icon)
            val name: TextView = view.findViewById(R.id.selectable_job_status_name)
            val selectedIcon: ImageView = view.findViewById(R.id.selectable_job_status_checked)
            val clickableLayout: LinearLayout = view.findViewById(R.id.selectable_job_status_layout)
        }
    }

    companion object {

        const val TAG = "select_job_status"

        private const val EXTRA_JOB_STATUSES = "job_statuses"
        private const val EXTRA_JOB_STATUS_SELECTED = "job_status_selected"

        /**
         * The current status may be null, and then no row starts out checked.
         */
        fun newInstance(
            jobStatuses: List<JobStatus>,
            currentJobStatus: JobStatus?
        ): SelectJobStatusDialogFragment {
            return SelectJobStatusDialogFragment().apply {
                arguments = Bundle().apply {
                    // The list is copied into an ArrayList because putParcelableArrayList only
                    // takes that type.
                    putParcelableArrayList(EXTRA_JOB_STATUSES, ArrayList(jobStatuses))
                    putParcelable(EXTRA_JOB_STATUS_SELECTED, currentJobStatus)
                }
            }
        }
    }
}
