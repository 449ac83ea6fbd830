/*
 * Binds a date-group header row, turning the group's date into its title text.
 */
package info.obvobex.lib.jobs.adapters

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.jobs.R

import org.joda.time.LocalDate

class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.title)

    fun bind(context: Context, item: Item.DateHeaderItem) {
        val date = item.groupId
        title.text = headerTitle(context, date)
    }

    /**
     * A null date gives the "without date" string. Otherwise the day-of-week text is used,
     * prefixed with the today or tomorrow string when the date equals today or today plus one day.
     * A header for tomorrow therefore reads "<tomorrow>, <formatted date>".
     */
    private fun headerTitle(context: Context, date: LocalDate?): String {
        return when {
            date == null -> context.getString(R.string.without_date)
            else -> {
                var title = date.formatDayOfWeek()
                if (date == LocalDate.now()) {
                    title = context.getString(R.string.today) + ", $title"
                } else if (date == LocalDate.now().plusDays(1)) {
                    title = context.getString(R.string.tomorrow) + ", $title"
                }
                title
            }
        }
    }
}
