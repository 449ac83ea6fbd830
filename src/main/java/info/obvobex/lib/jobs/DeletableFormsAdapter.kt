/*
 * Shows form summaries in a RecyclerView, one row per form with a title, a remove icon and a
 * separator. The adapter keeps its own copy of the list. setData replaces that copy, and tapping a
 * row's remove icon drops that entry, redraws every row, then notifies the optional listener. The
 * editable flag only decides, at bind time, whether remove icons appear.
 */
package info.obvobex.lib.jobs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.formslib.models.FormSummaryDAO

class DeletableFormsAdapter(private val removeFormListener: RemoveFormListener? = null) :
    RecyclerView.Adapter<DeletableFormsAdapter.ViewHolder>() {
    private val forms = ArrayList<FormSummaryDAO>()
    var editable: Boolean = true

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * alter the rows.
     */
    fun setData(forms: List<FormSummaryDAO>) {
        this.forms.clear()
        this.forms.addAll(forms)
        notifyDataSetChanged()
    }

    /**
     * Returns the live internal list, not a copy, so it reflects removals made by tapping remove
     * icons.
     */
    fun getData() = forms

    override fun getItemCount(): Int = forms.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.jobs_lib_form_item_added_for_jobs,
                parent,
                false
            )
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dao = forms[position]
        holder.txtName.text = dao.title
        holder.imgRemove.setOnClickListener {
            forms.remove(dao)
            // A full refresh is needed because removal shifts positions and the new last row must
            // hide its separator.
            notifyDataSetChanged()
            removeFormListener?.onFormRemoved(dao)
        }
        // Only the last row hides its separator, so a single-item list shows none.
        if (position == forms.size - 1) {
            holder.separator.visibility = View.GONE
        } else {
            holder.separator.visibility = View.VISIBLE
        }
        // Read only during binding, so changing editable affects visible rows only after they are
        // rebound.
        if (editable) {
            holder.imgRemove.visibility = View.VISIBLE
        } else {
            holder.imgRemove.visibility = View.GONE
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtName: TextView = view.findViewById(R.id.txtFormName)
        val imgRemove: ImageView = view.findViewById(R.id.imgRemove)
        val separator: View = view.findViewById(R.id.separator)
    }

    interface RemoveFormListener {
        fun onFormRemoved(form: FormSummaryDAO)
    }
}
