/*
 * Shows a job's forms in a RecyclerView, one row per FormPair, where a pair carries a form
 * summary, a pending (started) form, or both. setForms filters and sorts the pairs into the
 * adapter's own list, and setFlags switches every row between fillable and read-only modes; both
 * redraw the whole list. onBindViewHolder derives each row's visibility from the fill flag and the
 * pending form's completion state. It passes clicks to the optional OnFormClickedListener with the
 * form id.
 */
package info.obvobex.lib.jobs.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.jobs.FormPair
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.models.PendingFormOfJob

import org.jetbrains.anko.setTextResource

class FormsAdapter(private val formClickedListener: OnFormClickedListener? = null) :
    RecyclerView.Adapter<FormsAdapter.ViewHolder>() {

    /**
     * The adapter's own copy, replaced as a whole by setForms and read by getItemCount and
     * onBindViewHolder.
     */
    private val items: MutableList<FormPair> = mutableListOf()
    /**
     * When false, rows hide the fill button and second line and show only a check for completed
     * forms, and clicks are ignored.
     */
    private var fillEnabled = true

    fun setFlags(fillEnabled: Boolean) {
        Log.d("FORMSADAPTER", "setFlags fillEnabled: $fillEnabled")
        this.fillEnabled = fillEnabled
        notifyDataSetChanged()
    }

    /**
     * Pairs with neither a summary nor a pending form are dropped because they have no title and
     * no id. The rest are sorted by summary title, falling back to the pending form title; a pair
     * with neither title sorts first, as Kotlin orders null before any string.
     */
    fun setForms(items: List<FormPair>) {
        Log.d("FORMSADAPTER", "setForms items: $items")
        //remove items without form summary and pending form
        val filteredItems = items.filter {
            it.formSummary != null || it.pendingForm != null
        }.sortedBy { it.formSummary?.title ?: it.pendingForm?.formTitle }
        Log.d("FORMSADAPTER", "setForms filteredItems: $filteredItems")

        // Clearing before adding replaces the list rather than appending to it, and
        // notifyDataSetChanged rebinds every row, including the last-row separator.
        this.items.clear()
        this.items.addAll(filteredItems)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.jobs_lib_form_item_for_jobs, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val formSummary = item.formSummary
        val pendingForm = item.pendingForm
        // Title falls back from summary title to pending form title, then to the literal "n/a".
        holder.txtFormName.text = formSummary?.title ?: pendingForm?.formTitle ?: "n/a"

        //apply flags
        if (!fillEnabled) {
            // Read-only mode: only the check for a completed pending form remains visible.
            holder.btnFillForm.visibility = View.GONE
            holder.secondLine.visibility = View.GONE
            holder.itemView.isClickable = false
            //completed - display check
            if (pendingForm?.completed == true) {
                holder.imgCheck.visibility = View.VISIBLE
            } else {
                holder.imgCheck.visibility = View.GONE
            }
        } else {
            // Rows are recycled, so each view changed by the read-only branch is reset here before
            // the state-specific cases below.
            holder.btnFillForm.visibility = View.VISIBLE
            holder.secondLine.visibility = View.VISIBLE
            holder.imgCheck.visibility = View.GONE
            holder.itemView.isClickable = true

            // Three cases: a completed pending form replaces the button with a check; no pending
            // form means not started, so the in-progress label and dot are hidden and the button
            // reads "fill"; an unfinished pending form shows the label and dot, and the button
            // reads "continue".
            if (pendingForm?.completed == true) {
                //completed - display check
                holder.btnFillForm.visibility = View.GONE
                holder.secondLine.visibility = View.GONE
                holder.imgCheck.visibility = View.VISIBLE
            } else if (pendingForm == null) {
                //hide in progress label
                holder.txtInProgress.visibility = View.GONE
                //hide dot
                holder.secondLineDot.visibility = View.GONE
                holder.btnFillForm.setTextResource(R.string.fill)
            } else {
                if (pendingForm.completed) {
                    //completed - display check
                    holder.btnFillForm.visibility = View.GONE
                    holder.secondLine.visibility = View.GONE
                    holder.imgCheck.visibility = View.VISIBLE
                } else {
                    //show in progress label
                    holder.txtInProgress.visibility = View.VISIBLE
                    //show dot
                    holder.secondLineDot.visibility = View.VISIBLE
                    holder.btnFillForm.setTextResource(R.string.continue_upper)
                }
            }
        }

        // Id prefers the summary's serverID, then the pending form's formId. Without an id,
        // listeners are cleared so a recycled row keeps no earlier form's click. The listener
        // reads fillEnabled when clicked, so a later setFlags(false) disables it.
        val id = formSummary?.serverID ?: pendingForm?.formId
        if (id != null) {
            val clickListener = View.OnClickListener {
                if (fillEnabled) {
                    formClickedListener?.onFormClicked(id, pendingForm)
                }
            }
            holder.itemView.setOnClickListener(clickListener)
            holder.btnFillForm.setOnClickListener(clickListener)
        } else {
            holder.itemView.setOnClickListener(null)
            holder.btnFillForm.setOnClickListener(null)
        }
        //hide separator on the last item
        if (position == itemCount - 1) {
            // Only the final row drops its separator; with 3 items, position 2 hides it and
            // positions 0 and 1 show it.
            holder.separator.visibility = View.GONE
        } else
            holder.separator.visibility = View.VISIBLE
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtFormName: TextView = view.findViewById(R.id.txtFormName)
        val txtInProgress: TextView = view.findViewById(R.id.txtInProgress)
        val secondLineDot: TextView = view.findViewById(R.id.secondLineDot)
        val secondLine: LinearLayout = view.findViewById(R.id.secondLine)
        val imgCheck: ImageView = view.findViewById(R.id.imgRemove)
        val btnFillForm: AppCompatButton = view.findViewById(R.id.btnFillForm)
        val separator: View = view.findViewById(R.id.separator)
    }

    interface OnFormClickedListener {
        /**
         * pendingForm is null when the clicked form has not been started.
         */
        fun onFormClicked(formId: Long, pendingForm: PendingFormOfJob?)
    }
}
