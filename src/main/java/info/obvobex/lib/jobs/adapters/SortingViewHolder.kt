/*
 * View holder for the row that shows the current sort order. bind labels the row from the given
 * option and makes its sort button pass that option back to the click listener.
 */
package info.obvobex.lib.jobs.adapters

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.models.SortingOption

class SortingViewHolder(val view: View, private val clickListener: JobsListClickListener?) :
    RecyclerView.ViewHolder(view) {
    fun bind(
        mContext: Context,
        sortingOption: SortingOption,
    ) {
        val sortingText = view.findViewById<TextView>(R.id.sorting_text)

        // This `when` is an expression, so it must cover every SortingOption, and adding an option
        // fails to compile until it gets a label here.
        sortingText.text =
            when (sortingOption) {
                SortingOption.HOUR -> mContext.getString(info.obvobex.lib.jobs.R.string.jobs_lib_ordered_by_time)
                SortingOption.DISTANCE -> mContext.getString(info.obvobex.lib.jobs.R.string.jobs_lib_ordered_by_distance)
                SortingOption.STATUS -> mContext.getString(info.obvobex.lib.jobs.R.string.jobs_lib_ordered_by_status)
            }

        // Each bind replaces the previous listener, so a recycled holder reports the option it was
        // last bound with. A null listener makes taps do nothing.
        view.findViewById<LinearLayout>(R.id.sort_button).setOnClickListener {
            clickListener?.onSortClicked(sortingOption)
        }
    }
}
