/*
 * Builds the rows of a RecyclerView with sticky headers from a list of alerts. buildItems sorts
 * the alerts newest first and lays out up to three sections: alerts per fleet asset, alerts per
 * rule, then each alert. Each section opens with a header row that carries a count, and the whole
 * list is rebuilt whenever the alerts change. A row's view type is the ordinal of its Type, which
 * onCreateViewHolder turns back into a layout, and onBindViewHolder fills the row and forwards
 * taps to the one listener, which may be unset.
 */
package info.obvobex.startrackwebservices.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.AssetModel

/**
 * The Alerts tab: the alerts grouped by asset and by rule, then each alert, newest first, under sticky headers.
 */
class AlertAdapter(private val context: Context, alerts: List<Alert>) :
    RecyclerView.Adapter<AlertAdapter.ViewHolder>(), StickyHeaderHandler {

    /**
     * Receives taps on rows. Group rows pass a copy of their alerts, newest first, and single
     * alert rows pass the adapter position at the moment of the tap.
     */
    interface AlertAdapterClickListener {
        fun onShowMoreOfAssetClick(asset: AssetModel, alerts: List<Alert>)
        fun onShowMoreOfAlertClick(alertId: Long, alerts: List<Alert>)
        fun onAlertItemClick(position: Int, alert: Alert)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private val app = context.applicationContext as StartrackApp
    /**
     * Must stay below app, since buildItems reads the fleet and the rules through it while the
     * constructor runs.
     */
    private var items: List<Item> = buildItems(alerts)
    private var alertClickListener: AlertAdapterClickListener? = null

    fun setAlertClickListener(listener: AlertAdapterClickListener) {
        alertClickListener = listener
    }

    fun updateAlerts(alerts: List<Alert>?) {
        // A null list counts as empty and leaves no rows at all, not even headers.
        items = buildItems(alerts ?: emptyList())
        // The number and kinds of rows can change completely, so every row is rebound.
        notifyDataSetChanged()
    }

    override fun getAdapterData(): List<*> = items

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Both header kinds share one layout; every Type other than the headers and ALERT gets the
        // group layout.
        val layout = when (Type.values()[viewType]) {
            Type.HEADER, Type.TOP_HEADER -> R.layout.row_alerts_header
            Type.ALERT -> R.layout.row_alerts_item
            else -> R.layout.row_alerts_group
        }
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.itemView
        // Headers show title and count, and groups show their latest alert. Any other row shows
        // its alert under the asset name, or under the rule name when the vehicle is not in the
        // fleet; a row with no alert keeps what it had.
        when (val item = items[position]) {
            is HeaderItem -> {
                view.findViewById<TextView>(R.id.txtAlertsHeaderTitle).text = item.title
                view.findViewById<TextView>(R.id.txtAlertsHeaderCount).text = item.count.toString()
            }
            is GroupItem -> {
                // alerts are newest first
                val latest = item.alerts.first()
                view.findViewById<TextView>(R.id.txtAlertsGroupTitle).text = item.title
                view.findViewById<TextView>(R.id.txtAlertsGroupCount).text = item.alerts.size.toString()
                view.findViewById<TextView>(R.id.txtAlertsGroupLastMessage).text = latest.plainMessage()
                view.findViewById<TextView>(R.id.txtAlertsGroupDate).text = latest.dateText(context)
                view.setOnClickListener {
                    // Asset groups report their asset, and every other group reports the rule id
                    // of its latest alert; the ArrayList gives the receiver its own copy of the
                    // group.
                    if (item is AssetItem) alertClickListener?.onShowMoreOfAssetClick(item.asset, ArrayList(item.alerts))
                    else alertClickListener?.onShowMoreOfAlertClick(latest.ruleId.toLong(), ArrayList(item.alerts))
                }
            }
            else -> item.alert?.let { alert ->
                view.findViewById<TextView>(R.id.txtAlertsItemTitle).text = app.assetName(alert) ?: app.ruleName(alert)
                view.findViewById<TextView>(R.id.txtAlertsItemMessage).text = alert.plainMessage()
                view.findViewById<TextView>(R.id.txtAlertsItemDate).text = alert.dateText(context)
                // Reads the position when tapped, not when bound, since rows can shift in between.
                view.setOnClickListener { alertClickListener?.onAlertItemClick(holder.adapterPosition, alert) }
            }
        }
    }

    /**
     * Example: a1 (vehicle 5, rule 7, newest), a2 (vehicle 9, rule 7) and a3 (vehicle 5, rule 3),
     * with only vehicle 5 in the fleet and only rule 7 named, give nine items. These are the asset
     * header (1) and vehicle 5 with a1 and a3; the rule header (2), a rule-7 row and a system row
     * for rule 3; then the recent header (3) and a1, a2, a3.
     */
    private fun buildItems(alerts: List<Alert>): List<Item> {
        if (alerts.isEmpty()) return emptyList()
        val newestFirst = alerts.sortedByDescending { it.getEpoch() }
        val items = ArrayList<Item>()

        val assets = app.currentVehiclesData
        // groupBy keeps the newest-first order inside each group and orders the groups by their
        // newest alert, so each group's first alert is its latest.
        val byAsset = newestFirst.filter { assets.containsKey(it.vehicleId()) }.groupBy { it.vehicleId() }
        if (byAsset.isNotEmpty()) {
            items.add(HeaderItem(context.getString(R.string.alerts_by_asset), byAsset.size))
            // Each key of byAsset passed the containsKey check above, which getValue relies on.
            byAsset.forEach { (assetId, assetAlerts) -> items.add(AssetItem(assets.getValue(assetId), assetAlerts)) }
        }

        // When the preferences or their rules are missing, every rule group becomes a
        // system-alerts row.
        val rules = app.preferences?.rules
        val byRule = newestFirst.groupBy { it.ruleId }
        items.add(HeaderItem(context.getString(R.string.alerts_by_rule), byRule.size))
        byRule.forEach { (ruleId, ruleAlerts) ->
            val ruleName = rules?.get(ruleId.toLong())
            items.add(if (ruleName != null) AlertTypeItem(ruleName, ruleAlerts)
                      else SystemItem(ruleAlerts, context.getString(R.string.system_alerts)))
        }

        // This count is of single alerts, while the two headers above count groups.
        items.add(HeaderItem(context.getString(R.string.recent_alerts), newestFirst.size))
        newestFirst.forEach { items.add(Item(Type.ALERT, alert = it)) }
        return items
    }
}
