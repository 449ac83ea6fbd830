/*
 * Backs a ListView with sticky day headers. Every alert is kept newest first in allAlerts, and
 * alerts holds the ones matching the last search; getView, the header methods and select-all all
 * read alerts. Searches run through getFilter, whose result replaces alerts and records the query,
 * so later list updates are filtered the same way. Selection is a list of alert ids kept apart
 * from the rows, so it survives searching and updates, and only the select-all and clear-all calls
 * redraw the list.
 */
package info.obvobex.startrackwebservices.adapters

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.AssetModel

import java.util.Calendar
import java.util.LinkedList

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter

/**
 * The alerts list: newest first under a sticky header per day, searchable, with the rows selected for deletion
 * marked. With an asset filter the rows are titled by rule, else by asset.
 */
class AlertsStickyListAdapter(
    private val context: Context,
    alerts: List<Alert>,
    private val filteredByAsset: AssetModel?
) : BaseAdapter(), StickyListHeadersAdapter, Filterable {

    private val app = context.applicationContext as StartrackApp
    /**
     * Sorted once here, so every filtered list drawn from it is newest first as well.
     */
    private var allAlerts: List<Alert> = alerts.sortedByDescending { it.getEpoch() }
    /**
     * The last published search text, which setAlertsList reapplies to each new list.
     */
    private var query = ""
    private var viewOnClickListener: View.OnClickListener? = null

    /**
     * The alerts shown: all of them, or the ones that match the search.
     */
    var alerts: List<Alert> = allAlerts
        private set

    /**
     * Ids of the alerts selected for deletion.
     */
    val selectedAlerts = LinkedList<Long>()

    fun setViewOnClickListener(listener: View.OnClickListener) {
        viewOnClickListener = listener
    }

    /**
     * Does not redraw; use updateAlerts, or call notifyDataSetChanged afterwards.
     */
    fun setAlertsList(alerts: List<Alert>) {
        allAlerts = alerts.sortedByDescending { it.getEpoch() }
        this.alerts = matching(allAlerts, query)
    }

    fun updateAlerts(alerts: List<Alert>) {
        setAlertsList(alerts)
        notifyDataSetChanged()
    }

    fun addSelectedAlert(alert: Alert) {
        // Does not redraw the row. Adding the same alert twice stores its id twice, and
        // removeFromSelectedAlerts then takes away only one copy.
        selectedAlerts.add(alert.id)
    }

    fun removeFromSelectedAlerts(alert: Alert) {
        selectedAlerts.remove(alert.id)
    }

    fun clearSelectedAlerts() {
        selectedAlerts.clear()
    }

    fun setAllSelected() {
        selectedAlerts.clear()
        // Selects only the alerts the current search shows, not every alert in allAlerts.
        alerts.mapTo(selectedAlerts) { it.id }
        notifyDataSetChanged()
    }

    fun setAllUnselected() {
        selectedAlerts.clear()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = alerts.size

    override fun getItem(position: Int): Any = alerts[position]

    override fun getItemId(position: Int): Long = alerts[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.row_alerts_item, parent, false)
        val alert = alerts[position]
        // With an asset filter every row belongs to that asset, so the rule names the row.
        // Otherwise the asset names it, or the rule when the vehicle is not in the fleet.
        view.findViewById<TextView>(R.id.txtAlertsItemTitle).text =
            if (filteredByAsset != null) app.ruleName(alert) else app.assetName(alert) ?: app.ruleName(alert)
        view.findViewById<TextView>(R.id.txtAlertsItemMessage).text = alert.plainMessage()
        view.findViewById<TextView>(R.id.txtAlertsItemDate).text = alert.dateText(context)
        val selectedIcon = view.findViewById<View>(R.id.alertSelected)
        // Recycled rows are set both ways here, so a reused row never keeps another alert's mark.
        selectedIcon.visibility = if (selectedAlerts.contains(alert.id)) View.VISIBLE else View.GONE
        // One listener serves the selection icon of every row and receives the icon view itself.
        selectedIcon.setOnClickListener(viewOnClickListener)
        return view
    }

    /**
     * Rows of the same local day share a header, and because alerts stays newest first those rows
     * sit next to each other.
     */
    override fun getHeaderId(position: Int): Long = dayOf(alerts[position])

    override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.row_alerts_header, parent, false)
        val day = dayOf(alerts[position])
        view.findViewById<TextView>(R.id.txtAlertsHeaderTitle).text = DateUtils.formatDateTime(context,
            alerts[position].timestampInMillis(),
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_YEAR)
        // Counts the shown alerts of that day, walking the whole list for every header drawn.
        view.findViewById<TextView>(R.id.txtAlertsHeaderCount).text = alerts.count { dayOf(it) == day }.toString()
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        // Runs off the main thread and only reads allAlerts and the names; nothing the adapter
        // shows changes until publishResults.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val found = matching(allAlerts, constraint?.toString() ?: "")
            return FilterResults().apply {
                values = found
                count = found.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Back on the main thread, the query is stored so that setAlertsList keeps filtering
            // new lists with it.
            query = constraint?.toString() ?: ""
            alerts = results.values as List<Alert>
            notifyDataSetChanged()
        }
    }

    /**
     * The alerts whose message, asset or rule holds the text, ignoring case.
     */
    private fun matching(alerts: List<Alert>, text: String): List<Alert> {
        val wanted = text.trim()
        // Blank or spaces-only text shows every alert.
        if (wanted.isEmpty()) return alerts
        return alerts.filter {
            // Example: " speed " is trimmed to "speed" and matches the message "Over SPEED limit",
            // since contains is told to ignore case.
            it.plainMessage().contains(wanted, true) || app.assetName(it)?.contains(wanted, true) == true ||
                app.ruleName(it).contains(wanted, true)
        }
    }

    /**
     * The local day of the alert, as year * 1000 + day of the year.
     */
    private fun dayOf(alert: Alert): Long {
        val calendar = Calendar.getInstance().apply { timeInMillis = alert.timestampInMillis() }
        // Example: day 45 of year Y gives Y * 1000 + 45; day numbers stop at 366, so keys of
        // different years never meet. The calendar uses the device's time zone.
        return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR)
    }
}
