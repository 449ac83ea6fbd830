/*
 * Hosts the tabbed main screen and runs the background work around it. onCreate reads the alert
 * extras and opens an alert screen, but only on a first creation. It then builds the pager and
 * tabs, registers the logout receiver and a receiver for UPDATE_VIEWS, and starts the first
 * downloads; onRestart repeats the refreshes. Between onStart and onStop the activity stays bound
 * to the fleet-status and drivers services. Each UPDATE_VIEWS broadcast re-evaluates the tabs and
 * applies their icons again.
 */
package info.obvobex.startrackwebservices

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import info.obvobex.lib.auth.logout.registerLogoutReceiver
import info.obvobex.startrackwebservices.adapters.MainTabsPagerAdapter
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.services.DriversUpdateService
import info.obvobex.startrackwebservices.services.FSUpdateService
import info.obvobex.startrackwebservices.services.FormsDownloadService
import info.obvobex.startrackwebservices.services.FormsDownloadWorker
import info.obvobex.startrackwebservices.services.JobStatusesDownloadService
import info.obvobex.startrackwebservices.services.JobTypesDownloadService
import info.obvobex.startrackwebservices.services.JobsDownloadService
import info.obvobex.startrackwebservices.services.PoisDownloadService
import info.obvobex.startrackwebservices.services.PoisDownloadWorker
import info.obvobex.startrackwebservices.services.UsersDownloadService
import info.obvobex.startrackwebservices.services.VehicleTagsDownloadWorker

/**
 * The main screen: the tabs of [MainTabsPagerAdapter], the Assets tab first. While it is shown the fleet is
 * polled by [FSUpdateService], and the tabs follow the fleet (the Drivers tab shows only with vehicles).
 */
class MainActivity : AppCompatActivity() {

    private lateinit var pagerAdapter: MainTabsPagerAdapter
    private lateinit var tabLayout: TabLayout

    var alert: Alert? = null
        private set
    var alerts: ArrayList<Alert>? = null
        private set
    var fromNotification = false
        private set

    /**
     * Nothing is read from the binder; the binding alone, made with BIND_AUTO_CREATE, keeps
     * FSUpdateService created while the screen is visible.
     */
    private val fleetStatusUpdateConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    // Keeps the drivers poller running while this screen is shown.
    private val driversUpdateConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    /**
     * evaluateTabs can change which tabs exist, so the icons are set again to match the new
     * positions.
     */
    private val updateViewsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            pagerAdapter.evaluateTabs()
            setTabIcons()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // With no extras, as on a normal launch, alert and alerts stay null and fromNotification
        // stays false.
        intent.extras?.let {
            alert = it.getParcelable("alert")
            @Suppress("UNCHECKED_CAST")
            alerts = it.getSerializable("alerts_list") as ArrayList<Alert>?
            fromNotification = it.getBoolean("from_notification", false)
        }
        // A notification's (or the login's) alert opens on its own screen, several on the alerts list.
        if (savedInstanceState == null) {
            // The savedInstanceState check stops a recreation, such as a rotation, from opening
            // the alert screen a second time; when both extras are present, the single alert wins
            // through the elvis.
            alert?.let { startActivity(Intent(this, AlertProfileActivity::class.java).putExtra("alert", it as Parcelable)) }
                ?: alerts?.let { startActivity(Intent(this, AlertsListActivity::class.java)
                    .putExtra(AlertsListActivity.ARG_ALERTS_LIST, it).putExtra("from_notification", fromNotification)) }
        }
        pagerAdapter = MainTabsPagerAdapter(this, supportFragmentManager)
        val pager = findViewById<ViewPager>(R.id.pager)
        pager.adapter = pagerAdapter
        // Keeps every tab alive: a tab's view made again would find its coroutine scope cancelled.
        pager.offscreenPageLimit = 4
        tabLayout = findViewById(R.id.tabs)
        tabLayout.setupWithViewPager(pager)
        setTabIcons()
        registerLogoutReceiver(this)
        // Not exported, so only broadcasts sent from inside this app reach the tab updater.
        ContextCompat.registerReceiver(this, updateViewsReceiver, IntentFilter(getString(R.string.UPDATE_VIEWS)),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        // Just logged in: download what the jobs, forms and places screens read from the database.
        UsersDownloadService.exec(this)
        JobStatusesDownloadService.exec(this)
        JobTypesDownloadService.exec(this)
        JobsDownloadService.exec(this)
        PoisDownloadService.exec(this)
        FormsDownloadService.exec(this)
        VehicleTagsDownloadWorker.schedule(this)
    }

    override fun onRestart() {
        super.onRestart()
        // Back to the app: refresh. Each service skips when its data is recent; forms and places
        // go through their workers (retried until they get through), not beside their services.
        UsersDownloadService.exec(this)
        JobStatusesDownloadService.exec(this)
        JobTypesDownloadService.exec(this)
        JobsDownloadService.exec(this)
        FormsDownloadWorker.scheduleFormsDownload(this)
        PoisDownloadWorker.schedulePoisDownload(this)
    }

    override fun onStart() {
        super.onStart()
        // Each bind here has one matching unbind in onStop, so the services are held only while
        // the activity is started.
        bindService(Intent(this, FSUpdateService::class.java), fleetStatusUpdateConnection, Context.BIND_AUTO_CREATE)
        bindService(Intent(this, DriversUpdateService::class.java), driversUpdateConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        // Unbinding before super.onStop mirrors the order of onStart; once this client lets go,
        // the services can stop unless something else holds them.
        unbindService(fleetStatusUpdateConnection)
        unbindService(driversUpdateConnection)
        super.onStop()
    }

    override fun onDestroy() {
        // Registered in onCreate, so it is unregistered here rather than in onStop; tabs keep
        // updating while the screen is in the background.
        unregisterReceiver(updateViewsReceiver)
        super.onDestroy()
    }

    /**
     * Icons are looked up by current position, so this must run after every change in the tab
     * count.
     */
    private fun setTabIcons() {
        for (position in 0 until tabLayout.tabCount) {
            tabLayout.getTabAt(position)?.setIcon(pagerAdapter.getIconRes(position))
        }
    }
}
