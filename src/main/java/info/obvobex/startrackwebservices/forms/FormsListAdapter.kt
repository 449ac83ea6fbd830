/*
 * Shows inspection forms in a RecyclerView, one row per Form with its title and an "ID: " label,
 * and passes row taps to an optional listener. setData replaces the whole list and redraws every
 * row.
 */
package info.obvobex.startrackwebservices.forms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.startrackwebservices.db.Form
import info.obvobex.startrackwebservices.R

class FormsListAdapter(
    private val formClickListener: FormClickListener?
) : RecyclerView.Adapter<FormsListAdapter.ViewHolder>() {

    /**
     * Holds its own copy of the forms, so changes to a list already passed to setData do not
     * appear until setData is called again.
     */
    private val items = mutableListOf<Form>()

    fun setData(list: List<Form>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.form_item_layout, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val form = items[position]
        holder.txtFormName.text = form.title
        holder.txtFormID.text = "ID: " + form.id
        // The listener is set again on each bind, so a recycled view reports the form now at its
        // position. A null listener makes taps do nothing.
        holder.itemView.setOnClickListener(View.OnClickListener {
            formClickListener?.onFormClick(form)
        })
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtFormName: TextView = view.findViewById(R.id.txtFormName)
        val txtFormID: TextView = view.findViewById(R.id.txtFormID)
    }

    interface FormClickListener {
        fun onFormClick(form: Form)
    }
}
