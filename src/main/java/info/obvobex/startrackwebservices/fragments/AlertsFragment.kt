/*
 * Shows alerts in a RecyclerView with sticky headers and refreshes them from the API once a minute
 * while the fragment is resumed. onCreate seeds the list from the alerts cached on StartrackApp,
 * and onViewCreated builds the adapter from that list. Each refresh fetches on the IO dispatcher
 * and passes the result to updateAlerts on the main thread. One Handler runnable drives the loop:
 * onResume posts it, it fetches and reposts itself, and onPause removes it. Alert clicks open a
 * link, a profile screen or a list activity.
 */
package info.obvobex.startrackwebservices.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.brandongogetap.stickyheaders.StickyLayoutManager

import info.obvobex.startrackwebservices.AlertProfileActivity
import info.obvobex.startrackwebservices.AlertsListActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.adapters.AlertAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.assetslist.getApp
import info.obvobex.startrackwebservices.interfaces.OnDeleteAlertsListener
import info.obvobex.startrackwebservices.interfaces.UpdatableFromAlertsList
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.AssetModel

import java.util.LinkedList

import kotlinx.android.synthetic.main.alerts_list_layout.view.*
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.longToast
import org.jetbrains.anko.startActivity

class AlertsFragment: Fragment(), UpdatableFromAlertsList, AlertAdapter.AlertAdapterClickListener {

    private var alerts: List<Alert>? = null
    private var deleteAlertsListener: OnDeleteAlertsListener? = null
    private var filteredByAsset: AssetModel? = null
    private var listAdapter: AlertAdapter? = null

    /**
     * Parent job of the fetch in progress; fetchAlerts cancels and replaces it so at most one
     * fetch coroutine is live, and onDestroy cancels it.
     */
    private   var mAlertsTask: CompletableJob = Job()

    private val mHandler = Handler()

    /**
     * Fetches and then reposts itself, so one post gives a fetch now and another every minute
     * until the callback is removed.
     */
    private val alertsUpdateRunnable = Runnable{
        fetchAlerts()
        scheduleUpdateOfAlerts()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnDeleteAlertsListener){
            deleteAlertsListener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (alerts == null) {
            //get stored updated alerts
            alerts = (requireActivity().applicationContext as StartrackApp).getCurrentAlertList()
        }
    }

    private fun scheduleUpdateOfAlerts(){
        // 1000 * 60 ms is 60000 ms, one minute.
        mHandler.postDelayed(alertsUpdateRunnable, 1000 * 60)
    }

    private fun fetchAlerts(){
        mAlertsTask.cancel()
        // A fresh Job is needed because coroutines launched under a cancelled parent job are
        // cancelled at once.
        mAlertsTask = Job()
        CoroutineScope(Dispatchers.Main + mAlertsTask).launch {
            // The API call runs on IO, and execution returns to Main before updateAlerts touches
            // the views.
            val result = withContext(Dispatchers.IO){(requireContext().applicationContext as StartrackApp).api.getAlertsList(requireContext(), false) }
            updateAlerts(result)
        }
    }

    override fun onResume() {
        super.onResume()
        // Posted instead of called directly, so the first fetch runs on the next turn of the
        // handler's message loop.
        mHandler.post(alertsUpdateRunnable)
    }

    override fun onPause() {
        // This stops future fetches only; a fetch already running is not cancelled here and may
        // still call updateAlerts.
        mHandler.removeCallbacks(alertsUpdateRunnable)
        super.onPause()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.alerts_list_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d("ALERTS_FRAGMENT", "onViewCreated")
        // A null list falls back to an empty one, so the adapter always has a list.
        listAdapter = AlertAdapter(requireContext(), alerts ?: emptyList())
            .also { it.setAlertClickListener(this) }
        this.view!!.recyclerView.layoutManager = StickyLayoutManager(requireContext(), listAdapter).also { it-> it.elevateHeaders(true) }
        this.view!!.recyclerView.adapter = listAdapter
        if (alerts.isNullOrEmpty()) this.view!!.txtNoAlerts.visibility = View.VISIBLE
        else this.view!!.txtNoAlerts.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.alerts_menu, menu)
    }

    override fun onDestroy() {
        mAlertsTask.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home){
            requireActivity().onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A RESULT_OK for request code 0 triggers an immediate refetch.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            fetchAlerts()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun updateAlerts(alerts: List<Alert>?) {
        // view is null when the view is gone, so nothing is drawn then; requireContext inside the fetch
        // throws IllegalStateException when detached, which is caught and logged here.
        try {
            if (filteredByAsset == null) {
                // The list is stored before the view check, so a later onViewCreated builds from
                // the newest data.
                this.alerts = alerts
                if (view == null) return
                val adapter: AlertAdapter = view!!.recyclerView.adapter as AlertAdapter
                adapter.updateAlerts(alerts)
                if (alerts.isNullOrEmpty()) {
                    view!!.txtNoAlerts.visibility = View.VISIBLE
                    view!!.noAlertsFoundLayout.visibility = View.INVISIBLE
                }
                else view!!.txtNoAlerts.visibility = View.GONE
            }
            else{
                // Keeps only alerts whose vehicleId equals the filter asset's id: alerts for
                // vehicles 5, 7 and 5 filtered by asset 5 leave two. This branch neither stores
                // the list nor changes the empty-state text.
                val filteredAlerts = LinkedList<Alert>()
                alerts?.forEach { if (it.vehicleId() == filteredByAsset!!.id) filteredAlerts.add(it) }
                if (view == null) return
                val adapter: AlertAdapter = view!!.recyclerView.adapter as AlertAdapter
                adapter.updateAlerts(ArrayList(filteredAlerts))
            }
        }
        catch (ex: java.lang.IllegalStateException){
            ex.printStackTrace()
        }
    }

    override fun onShowMoreOfAssetClick(asset: AssetModel, alerts: List<Alert>) {
        // Passes the tapped group's alerts and its asset to AlertsListActivity.
        requireActivity().startActivity<AlertsListActivity>("alerts_list" to alerts, "asset" to asset)
    }

    override fun onShowMoreOfAlertClick(alertId: Long, alerts: List<Alert>) {
        // The Long alert id is passed as an Int under "rule_id".
        requireActivity().startActivity<AlertsListActivity>("alerts_list" to alerts, "rule_id" to alertId.toInt())
    }

    override fun onAlertItemClick(position: Int, alert: Alert) {
        val trimmedMessage = alert.message?.trim()
        val link: String?
        if (trimmedMessage?.isNotBlank() == true && trimmedMessage.startsWith("<") && trimmedMessage.endsWith(">")) {
            // Group 1 captures the href value: "<a href='t?a=1&amp;b=2'>Open</a>" gives
            // "t?a=1&amp;b=2". The (.*) is greedy, so with several "'>" it runs to the last one.
            val r = Regex("<a href='(.*)'>.*")
            link = r.find(trimmedMessage)?.groups?.get(1)?.value
            if (link != null){
                // The captured path is joined to the API base URL and "amp;" is stripped so
                // "&amp;" in the markup becomes "&".
                val fullUrl = getApp(this).api.getUrlWithAppendedPath(link).replace("amp;", "")
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl)))
            }
            else requireActivity().longToast(R.string.error_opening_ticket)
        }
        else requireActivity().startActivity<AlertProfileActivity>("alert" to alert)
    }
}
