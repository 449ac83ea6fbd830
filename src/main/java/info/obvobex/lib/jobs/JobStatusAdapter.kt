/*
 * Shows job statuses as RecyclerView rows, each with a tinted icon, a title, and either a check
 * mark or a disabled overlay. setData sorts the statuses and wraps each in a StatusItem with a
 * mutable state. setCurrentStatus and enableCompletionStatuses rewrite those states and redraw,
 * and onBindViewHolder turns each state into visibility and click behaviour. The shared
 * completionStatusesState decides whether completion-workflow rows are enabled, and it also picks
 * the snackbar text shown when a disabled row is tapped.
 */
package info.obvobex.lib.jobs

import android.content.Context
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import info.obvobex.lib.jobs.utils.SpannableTextUtils

class JobStatusAdapter(
    private val context: Context,
    private val callbacks: JobStatusAdapterCallbacks? = null
) : RecyclerView.Adapter<JobStatusAdapter.ViewHolder>() {

    /**
     * Kept in sorted order, so items() and the positions passed to callbacks follow the sorted
     * list, not the caller's order.
     */
    private var items: List<StatusItem> = listOf()
    fun items(): List<JobStatus> {
        return items.map { it.jobStatus }
    }

    private var completionStatusesState: CompletionStatusesState = CompletionStatusesState.Loading

    fun setData(jobStatuses: List<JobStatus>) {
        // Every new StatusItem starts as ENABLED, so selection and disabling must be applied again
        // after each setData call.
        items = jobStatuses.sort().map { StatusItem(it) }
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.jobs_lib_job_status_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.jobStatus.name
        val color =
            item.jobStatus.color.parseColor(
                context,
                R.color.cancelled_gray
            )
        holder.icon.setColorFilter(color)

        // Each state sets both the overlay and the check visibility, because recycled holders keep
        // whatever the previous row left.
        when (item.state) {
            StatusItemState.ENABLED -> {
                holder.disabledLayer.visibility = View.GONE
                holder.check.visibility = View.GONE
                holder.background.setOnClickListener {
                    callbacks?.onJobStatusClicked(item.jobStatus)
                }
                holder.background.setBackgroundResource(R.drawable.jobs_lib_rounded_white_ripple_background)
            }
            StatusItemState.DISABLED -> {
                holder.disabledLayer.visibility = View.VISIBLE
                holder.check.visibility = View.GONE
                // The tap is handled on the overlay, and the background listener is cleared so the
                // row itself does nothing.
                holder.disabledLayer.setOnClickListener {
                    val message = generateErrorMessage(item.jobStatus.name)
                    Snackbar.make(holder.disabledLayer, message, Snackbar.LENGTH_LONG)
                        .show()
                }
                holder.background.setOnClickListener(null)
            }
            StatusItemState.SELECTED -> {
                holder.disabledLayer.visibility = View.GONE
                holder.check.visibility = View.VISIBLE
                holder.background.setOnClickListener { }
                holder.background.setBackgroundResource(R.drawable.jobs_lib_rounded_gray_background)
            }
        }
    }

    private fun generateErrorMessage(statusName: String): Spanned {
        // Loading, Enabled or any other state falls to the else branch.
        return when (val state = completionStatusesState) {
            CompletionStatusesState.GettingLocation -> {
                SpannableTextUtils.getSpannedText(context.getString(R.string.getting_your_location))
            }
            is CompletionStatusesState.FormsNotFilled -> {
                SpannableTextUtils.getSpannedText(
                    if (state.count > 1) {
                        context.getString(
                            R.string.still_pending_forms,
                            state.count
                        )
                    } else {
                        context.getString(R.string.still_one_pending_form)
                    }
                )
            }
            is CompletionStatusesState.OutsidePoi -> {
                SpannableTextUtils.getSpannedText(
                    context.getString(
                        R.string.job_outside_poi_error,
                        state.poiName,
                        statusName
                    )
                )
            }
            else -> {
                SpannableTextUtils.getSpannedText("")
            }
        }
    }

    fun setCurrentStatus(status: Long, fromUser: Boolean = false) {

        items.forEach {
            // Completion-workflow rows stay disabled until the stored state is Enabled, and every
            // other row is reset to ENABLED.
            if (it.jobStatus.isCompletionWorkFlow() && completionStatusesState !is CompletionStatusesState.Enabled) {
                it.state = StatusItemState.DISABLED
            } else {
                it.state = StatusItemState.ENABLED
            }
        }
        items.asSequence()
            .withIndex()
            .firstOrNull { it.value.jobStatus.id == status }
            ?.run {
                // Selecting an end-workflow status disables every row before marking the match, so
                // it is the only row left selected.
                if (value.jobStatus.isEndWorkFlow()) items.forEach {
                    it.state = StatusItemState.DISABLED
                }
                value.state = StatusItemState.SELECTED
                // index is the row's position in the sorted list. The callback fires only for
                // programmatic selection, and nothing is redrawn if no id matches.
                if (!fromUser) callbacks?.onJobStatusAutoSelected(value.jobStatus, index)
                notifyDataSetChanged()
            }
    }

    /**
     * Stores the state for later setCurrentStatus calls and error messages. It touches only
     * completion-workflow rows and overwrites any state on them, including SELECTED.
     */
    fun enableCompletionStatuses(completionStatusesState: CompletionStatusesState) {
        this.completionStatusesState = completionStatusesState
        items.filter { it.jobStatus.isCompletionWorkFlow() }.forEach {
            it.state =
                if (completionStatusesState is CompletionStatusesState.Enabled) StatusItemState.ENABLED
                else StatusItemState.DISABLED
        }
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val background: LinearLayout = itemView.findViewById(R.id.status_background)
        val icon: ImageView = itemView.findViewById(R.id.status_icon)
        val title: TextView = itemView.findViewById(R.id.status_title)
        val check: ImageView = itemView.findViewById(R.id.status_check)
        val disabledLayer: View = itemView.findViewById(R.id.status_disabled_layer)
    }

    enum class StatusItemState {
        ENABLED,
        DISABLED,
        SELECTED
    }

    inner class StatusItem(
        val jobStatus: JobStatus,
        var state: StatusItemState = StatusItemState.ENABLED
    )

    interface JobStatusAdapterCallbacks {
        fun onJobStatusAutoSelected(jobStatus: JobStatus, position: Int)
        fun onJobStatusClicked(jobStatus: JobStatus)
    }
}

// Orders statuses by workflow role, and by index within each role.
fun List<JobStatus>.sort(): List<JobStatus> {
    // groupBy keeps the index order inside each role, and toSortedMap orders the roles by their
    // natural ordering. For example, (B,2), (A,5), (B,1) becomes A5, B1, B2 when A sorts before B.
    val byRole = this.sortedBy { it.index }.groupBy { it.workflowRole }
    return byRole.toMap().toSortedMap().values.flatten()
}
