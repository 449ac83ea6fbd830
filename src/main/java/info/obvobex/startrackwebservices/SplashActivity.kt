/*
 * Runs app startup. On each start it reads deep-link parameters from a Branch session and may save
 * and select a server, or log in with a token from the link. It then runs init, a chain of gates
 * in a fixed order: privacy notice, app version check, runtime permissions, and finally login with
 * stored credentials, ending at MainActivity or LoginActivity. Each gate returns after starting
 * its asynchronous step, and that step calls init again with its own flag turned off. Alert extras
 * read in onCreate are forwarded to whichever activity opens next.
 */
package info.obvobex.startrackwebservices

import android.Manifest
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.app.StartrackApp.AppUpdate.OPTIONAL
import info.obvobex.startrackwebservices.app.StartrackApp.AppUpdate.REQUIRED
import info.obvobex.startrackwebservices.http.models.toPoiGroupList
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.Server
import info.obvobex.startrackwebservices.util.NetworkUtils
import info.obvobex.startrackwebservices.util.PermissionUtils

import io.branch.referral.Branch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert

class SplashActivity : AppCompatActivity() {

    companion object {
        /**
         * onRequestPermissionsResult acts only on results carrying this code, so init resumes only
         * when the permission request used it.
         */
        const val REQUEST_CODE_LOCATION_PERMISSION = 1
    }

    private var progressDialog: ProgressDialog? = null

    private var alert: Alert? = null

    private var alerts: ArrayList<Alert>? = null

    /**
     * Read from the launch extras and passed on unchanged as the "from_notification" extra.
     */
    private var fromNotification = false

    /**
     * Each scope has its own Job so onDestroy can cancel pending coroutines. The scopes run on
     * Main, so work after withContext(IO) returns to the main thread.
     */
    private val versionTask = Job()
    private val versionScope = CoroutineScope(Dispatchers.Main + versionTask)
    private val loginTask = Job()
    private val loginScope = CoroutineScope(Dispatchers.Main + loginTask)

    /**
     * The same list is both checked and requested in init, so on API 33+ both permissions must be
     * granted before login is attempted.
     */
    private val permissions : List<String> = if (Build.VERSION.SDK_INT >= 33) {
        // API 33+ also needs the notification permission
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    } else {
        listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        (application as StartrackApp).initApp()
        supportActionBar?.hide()
        // Extras are read only at creation. An intent delivered later through onNewIntent replaces
        // intent but does not refresh these fields.
        intent.extras?.let {
            alert = it.getParcelable("alert")
            alerts = it.getSerializable("alerts_list") as ArrayList<Alert>?
            fromNotification = it.getBoolean("from_notification", false)
        }
        onNewIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Branch init
        Branch.getInstance().initSession({ referringParams,
                                           error ->
            if (error == null) {
                referringParams?.let { params ->
                    val name = params.optString("title", params.optString("name", ""))
                    val serverDomain = params.optString("server", params.optString("d", ""))
                    if (serverDomain.isNotBlank() && name.isNotBlank()) {
                        val token = params.optString("token", "")
                        // loginWithToken calls init itself, so returning here keeps init from
                        // running twice.
                        if (token.isNotBlank()) {
                            loginWithToken(serverDomain, name, token)
                            return@initSession
                        }
                        // Without a token, the current session is logged out before the link's
                        // server is stored and selected.
                        onNewServer(serverDomain, name)
                    }
                }
            } else {
                // The error is only logged, and startup still goes on through init.
                Log.wtf("Branch.initSession", error.toString())
            }
            init()
        }, intent.data, this)
    }

    /**
     * Saves and selects the link's server, then runs the token login on IO. Success, failure and
     * the offline case all end in init, so startup always continues.
     */
    private fun loginWithToken(serverDomain: String, name: String, token: String) {
        storeAndSelectServer(serverDomain, name)
        val app = application as StartrackApp
        if (app.isNetworkConnected()) {
            progressDialog?.dismiss()
            // Shown as indeterminate and not cancelable. Any earlier dialog is dismissed first so
            // only one is held.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.login_progress), true, false)
            loginScope.launch {
                val result =
                    withContext(Dispatchers.IO) {
                        // A new refresh token is generated for every token login.
                        val refreshToken = app.generateNewRefreshToken()
                        app.api.loginRepository.loginWithToken(token, refreshToken)
                    }
                if (result) {
                    // The token is stored only after the login call reports success.
                    app.credentialsRepo.token = token
                    app.resetRecentAssets()
                } else {
                    Toast.makeText(this@SplashActivity, R.string.invalid_login_link, Toast.LENGTH_LONG).show()
                }
                init()
            }
        } else {
            Toast.makeText(this, R.string.connect_to_the_internet, Toast.LENGTH_LONG).show()
            init()
        }
    }

    /**
     * Keyed by server.url, a differing saved entry is replaced, a missing one is added, and an
     * equal one is left alone. The map is written back through app.savedServers only when it
     * changed. An invalid server only shows a dialog: nothing is stored or selected, and the
     * caller carries on.
     */
    private fun storeAndSelectServer(serverDomain: String, name: String) {
        val server = Server(name, serverDomain)
        if (server.isValid()) {
            val app = application as StartrackApp
            val savedServers = app.savedServers
            val hasChanged = if (savedServers.containsKey(server.url) && savedServers[server.url] != server){
                savedServers.remove(server.url)
                savedServers[server.url] = server
                true
            } else if (!savedServers.containsKey(server.url)) {
                savedServers[server.url] = server
                true
            } else { false }
            app.setCurrentServer(server)
            if (hasChanged) {
                app.savedServers = savedServers
            }
        } else {
            alert {
                titleResource = R.string.invalid_server_title
                messageResource = R.string.invalid_server_message
                positiveButton(android.R.string.ok) {}
            }.show()
        }
    }

    /**
     * Logs out first, so the new server starts without the previous session.
     */
    private fun onNewServer(serverDomain: String, name: String) {
        val app = application as StartrackApp
        app.logout()
        storeAndSelectServer(serverDomain, name)
    }

    /**
     * Defaults run every gate. Callers pass false for gates already passed. For example,
     * dismissing the privacy dialog calls init(privacy = false), which reaches the version check.
     * checkAppVersion then calls init(versionCheck = false, privacy = false) to reach the
     * permission gate.
     */
    private fun init(versionCheck: Boolean = true, privacy: Boolean = true) {
        val app = application as StartrackApp

        if (privacy && app.getShouldShowPrivacyNotice()) {
            showPrivacyPolicyNoticeDialog()
            return
        }

        if (versionCheck) {
            // With a good connection the requirement is fetched first. Otherwise the last stored
            // requirement is used.
            if (NetworkUtils.isConnectedWithGoodConnection(this)) {
                fetchAppVersion()
            } else {
                checkAppVersion()
            }
            return
        }

        if (PermissionUtils.hasPermissions(this, permissions)) {
            app.initApp()
            Log.d("BRANCH", "INIT")
            if (app.isNetworkConnected()) {
                // Being offline or having invalid credentials both lead to LoginActivity, each
                // with its own toast.
                if (app.credentialsRepo.validCredentials()) {
                    doLogin()
                } else {
                    Toast.makeText(this, R.string.invalid_credentials, Toast.LENGTH_LONG).show()
                    goToLoginActivity()
                }
            } else {
                Toast.makeText(this, R.string.deviceIsNotOnline, Toast.LENGTH_LONG).show()
                goToLoginActivity()
            }
        } else {
            // Control returns here. The result arrives in onRequestPermissionsResult, which calls
            // init again.
            PermissionUtils.requestPermissions(this, permissions)
        }
    }

    /**
     * The dialog cannot be cancelled. Any dismissal, including the one after Agree, continues with
     * init(privacy = false). The notice keeps showing unless the box was checked when Agree was
     * pressed.
     */
    private fun showPrivacyPolicyNoticeDialog() {
        val view = View.inflate(this, R.layout.privacy_policy_notice, null)
        view.findViewById<TextView>(R.id.txtPrivacyPolicy).setOnClickListener {
            val url = getString(R.string.privacy_policy_url)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.notice_title)
            .setCancelable(false)
            .setView(view)
            .setPositiveButton(R.string.agree) { _ , _ ->
                val app = application as StartrackApp
                app.setShouldShowPrivacyNotice(
                    !view.findViewById<CheckBox>(R.id.checkBoxDontShowThisAgain).isChecked
                )
            }
            .create()
        dialog.setOnDismissListener { init(privacy = false) }
        dialog.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE_LOCATION_PERMISSION -> {
                // Every result must be granted. An empty grantResults array counts as a denial.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    init(privacy = false)
                } else {
                    // Names the first denied permission without its "android.permission." prefix,
                    // e.g. "Permission not granted: POST_NOTIFICATIONS, closing...". When
                    // indexOfFirst gives -1, getOrElse yields "".
                    Toast.makeText(this, "Permission not granted: ${permissions.getOrElse(grantResults.indexOfFirst { it != PackageManager.PERMISSION_GRANTED }) { "" }.replace("android.permission.", "")}, closing...", Toast.LENGTH_LONG).show()
                    // The activity finishes after 3000 ms so the toast can be read first.
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(3000)
                        finish()
                    }
                }
            }
        }
    }

    private fun checkAppVersion() {
        val app = application as StartrackApp
        val upgradeVersionRequirement = app.getAppUpdateType()
        // A prompt appears only for REQUIRED, or for OPTIONAL once isTimeToShowUpdate allows it.
        // In both cases the stored last version must equal the "4.5.4" that fetchAppVersion
        // writes.
        if ((upgradeVersionRequirement == REQUIRED || (upgradeVersionRequirement == OPTIONAL && app.isTimeToShowUpdate()))
            && "4.5.4" == app.getLastUpgradeVersionUsed()) {
            findViewById<ProgressBar>(R.id.progressBar2).visibility = View.INVISIBLE
            // Records when the prompt was shown; isTimeToShowUpdate is read before this is
            // recorded.
            app.setLastUpgradeVersionCheckTime(System.currentTimeMillis())
            val prompt: AlertDialog.Builder = AlertDialog.Builder(this)
                .setCancelable(false)
                .setPositiveButton(R.string.go_to_play_store) { _, _ ->
                    goToPlayStore()
                }
            // A required update offers only the store button, and goToPlayStore finishes the
            // activity, so startup does not continue.
            if (upgradeVersionRequirement == REQUIRED) {
                prompt.setTitle(R.string.update_app_title)
                    .setMessage(R.string.update_app_message)
            } else {
                prompt.setTitle(R.string.new_version_available)
                    .setMessage(R.string.new_version_available_message)
                    .setNeutralButton(R.string.remind_me_later) { _, _ ->
                        findViewById<ProgressBar>(R.id.progressBar2).visibility = View.VISIBLE
                        // Restores the spinner hidden above and skips the version and privacy
                        // gates.
                        init(versionCheck = false, privacy = false)
                    }
            }
            prompt.show()
        } else {
            // With no prompt due, startup moves on to the permission gate.
            init(versionCheck = false, privacy = false)
        }
    }

    private fun fetchAppVersion() {
        versionScope.launch {
            withContext(Dispatchers.IO) {
                val requirement = (application as StartrackApp).api.versionCheck()
                // A null or empty response leaves the stored values as they were, so
                // checkAppVersion uses the last saved requirement.
                if (!requirement.isNullOrEmpty()) {
                    (application as StartrackApp).setUpgradeVersionRequirement(requirement)
                    (application as StartrackApp).setLastUpgradeVersionUsed("4.5.4")
                }
            }
            // Runs on Main after the IO block completes, whatever the fetch returned.
            checkAppVersion()
        }
    }

    private fun goToPlayStore() {
        // Tries the market: scheme first. If no activity can handle it, the catch opens the web
        // store page instead.
        val uri = Uri.parse("market://details?id=" + this.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            val googlePlayUrl =
                Uri.parse("http://play.google.com/store/apps/details?id=" + this.packageName)
            startActivity(Intent(Intent.ACTION_VIEW, googlePlayUrl)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK))
        }
        // Both branches finish the splash screen.
        finish()
    }

    /**
     * Runs login on IO, then navigates on Main: success goes to MainActivity, failure to
     * LoginActivity.
     */
    private fun doLogin() {
        loginScope.launch {
            val result =
                withContext(Dispatchers.IO) {
                    val app = applicationContext as StartrackApp
                    val loggedIn = app.api.loginRepository.login()
                    if (loggedIn) {
                        // When preferences are null, the login still counts as a success but
                        // nothing is applied.
                        app.api.preferences?.let { preferences ->
                            app.setPreferences(preferences)
                            // A missing poiGroupsMap gives an empty geofence group list instead of
                            // null.
                            app.setGeofenceGroups(preferences.poiGroupsMap?.toPoiGroupList()?.toMutableList() ?: ArrayList())
                            app.api.fsUpdate(context = app)
                        }
                    }
                    loggedIn
                }
            if (result) {
                goToMain()
            } else {
                goToLoginActivity()
            }
        }
    }

    /**
     * Marks the app as logged in before opening MainActivity.
     */
    private fun goToMain() {
        (applicationContext as StartrackApp).setLoggedIn(true)
        // alert is cast so the Parcelable overload of putExtra is chosen. Null alert or alerts are
        // simply left out.
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra("from_notification", fromNotification)
            .apply { alert?.let { putExtra("alert", it as Parcelable) } }
            .apply { alerts?.let { putExtra("alerts_list", it) } })
        // Finishing removes the splash screen from the back stack.
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing intent lets the next Branch session in onStart read the newest intent.data.
        this.intent = intent
    }

    /**
     * Cancelling both jobs stops pending coroutines from calling init or starting activities after
     * the activity is destroyed.
     */
    override fun onDestroy() {
        loginTask.cancel()
        versionTask.cancel()
        super.onDestroy()
    }

    private fun goToLoginActivity() {
        // Forwards the same extras as goToMain, so the login screen receives the alert data too.
        startActivity(Intent(this@SplashActivity, LoginActivity::class.java)
            .putExtra("from_notification", fromNotification)
            .apply { alert?.let { putExtra("alert", it as Parcelable) } }
            .apply { alerts?.let { putExtra("alerts_list", it) } })
        finish()
    }
}
