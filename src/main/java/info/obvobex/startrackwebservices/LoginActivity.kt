/*
 * Runs a login screen that prefills saved client and user names, shows the current server's URL
 * and logo, and enables the login button only while all three fields hold non-blank text. A login
 * tap flows from tryToLogIn, which trims and checks the fields, to doLogin, which checks
 * connectivity, to loginTask, which sends the request on the IO dispatcher inside loginScope
 * behind a cancelable progress dialog. On success, shared state on StartrackApp is filled in from
 * the API preferences before MainActivity starts with the alert from the launch intent. On
 * failure, a dialog explains the error. Picking another server goes through ServersActivity and
 * comes back in onActivityResult, and loginScope is cancelled in onDestroy.
 */
package info.obvobex.startrackwebservices

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText
import com.squareup.picasso.Picasso

import info.obvobex.startrackwebservices.app.CrashReporting
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.http.LoginResult
import info.obvobex.startrackwebservices.http.PasswordCredentials
import info.obvobex.startrackwebservices.http.models.toPoiGroupList
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.Server
import info.obvobex.startrackwebservices.util.DeviceInformation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class LoginActivity : AppCompatActivity() {
    /**
     * Read from the launching intent's "alert" extra and forwarded unchanged to MainActivity after
     * a successful login; null when no such extra was passed.
     */
    private var alertObject: Alert? = null

    /**
     * At most one dialog is kept here; showLoginProgressDialog dismisses any earlier one before
     * replacing the reference.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * MainScope dispatches on the main thread, so the UI calls in loginTask that follow each
     * withContext block run on the main thread.
     */
    private val loginScope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = applicationContext as StartrackApp
        // Called ahead of the reads of credentialsRepo, currentServer and savedServers further
        // down in this method.
        app.initApp()
        setContentView(R.layout.login_layout)
        alertObject = intent?.extras?.getParcelable("alert") as Alert?
        val text = getString(R.string.forgot_password)
        val spannableString = SpannableString(text)
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                Toast.makeText(this@LoginActivity, "Clicked forgot password!", Toast.LENGTH_LONG).show()
            }
        }
        // The span runs from index 0 to the full length, so a tap anywhere on the label fires the
        // click, which only shows a toast.
        spannableString.setSpan(
            clickableSpan, 0,
            spannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.txtForgotPassword).text = spannableString
        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpan.
        findViewById<TextView>(R.id.txtForgotPassword).movementMethod = LinkMovementMethod.getInstance()
        findViewById<Button>(R.id.btnLogin).setOnClickListener { tryToLogIn() }

        val credentials = app.credentialsRepo.userCredentials
        // Only PasswordCredentials prefill the form, and only client and user; the password field
        // is never prefilled.
        if (credentials is PasswordCredentials) {
            findViewById<TextInputEditText>(R.id.entryClient).setText(credentials.client)
            findViewById<TextInputEditText>(R.id.entryUser).setText(credentials.user)
        }

        // currentServer must already be set at this point, since the !! throws otherwise.
        findViewById<TextView>(R.id.txtServerName).text = app.currentServer!!.url
        Picasso.get()
            .load(app.currentServer!!.urlImage)
            .placeholder(R.drawable.stsa_logo_2)
            .into(findViewById<ImageView>(R.id.startrackLogo))
        // The change-server button is shown only with two or more saved servers; with one, it
        // keeps the visibility set in the layout.
        if (app.savedServers.size > 1) {
            findViewById<Button>(R.id.btnChangeServer).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnChangeServer).setOnClickListener {
                startActivityForResult<ServersActivity>(REQUEST_SELECT_SERVER)
                overridePendingTransition(R.anim.server_activity_enter_up, android.R.anim.fade_out)
            }
        }
        setValidations()
    }

    private fun setValidations() {
        val mTextWatcher: TextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Recomputed after every edit to any of the three fields. The watcher is attached
                // after the prefill in onCreate, so the prefilled text does not update the button;
                // the layout's initial state holds until the first edit.
                findViewById<Button>(R.id.btnLogin).isEnabled = valid(findViewById<TextInputEditText>(R.id.entryClient)) &&
                        valid(findViewById<TextInputEditText>(R.id.entryUser)) &&
                        valid(findViewById<TextInputEditText>(R.id.entryPassword))
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        }
        findViewById<TextInputEditText>(R.id.entryClient).addTextChangedListener(mTextWatcher)
        findViewById<TextInputEditText>(R.id.entryUser).addTextChangedListener(mTextWatcher)
        findViewById<TextInputEditText>(R.id.entryPassword).addTextChangedListener(mTextWatcher)

        findViewById<TextInputEditText>(R.id.entryClient).onFocusChangeListener =
            View.OnFocusChangeListener { view, hasFocus ->
                val textField = view as EditText
                // The error is set only when focus leaves a field whose trimmed text is empty;
                // nothing in this listener clears it.
                if (!hasFocus) {
                    if (!valid(textField)) {
                        textField.error = getString(R.string.required_field)
                    }
                }
            }

        findViewById<TextInputEditText>(R.id.entryUser).onFocusChangeListener =
            View.OnFocusChangeListener { view, hasFocus ->
                val textField = view as EditText
                if (!hasFocus) {
                    if (!valid(textField)) {
                        textField.error = getString(R.string.required_field)
                    }
                }
            }

        findViewById<TextInputEditText>(R.id.entryPassword).onFocusChangeListener =
            View.OnFocusChangeListener { view, hasFocus ->
                val textField = view as EditText
                if (!hasFocus) {
                    if (!valid(textField)) {
                        textField.error = getString(R.string.required_field)
                    }
                }
            }
    }

    private fun valid(editText: EditText): Boolean {
        val text = editText.text
        // trim() removes surrounding whitespace, so a field holding "   " counts as invalid just
        // like an empty one.
        return !TextUtils.isEmpty(text.trim())
    }

    private fun tryToLogIn() {
        // Strips leading and trailing characters whose code is at or below the space character,
        // including control characters, before the checks below.
        val client = findViewById<TextInputEditText>(R.id.entryClient).text.toString().trim { it <= ' ' }
        var user = findViewById<TextInputEditText>(R.id.entryUser).text.toString().trim { it <= ' ' }
        val password = findViewById<TextInputEditText>(R.id.entryPassword).text.toString().trim { it <= ' ' }
        var isValid = true
        if (client.isEmpty()) {
            findViewById<TextInputEditText>(R.id.entryClient).error = getString(R.string.error_client)
            isValid = false
        }
        // A single apostrophe is rejected like an empty value and the field is cleared; the client
        // field is never cleared. All three checks run, so several fields can show errors at once.
        if (user.isEmpty() || user == "'") {
            findViewById<TextInputEditText>(R.id.entryUser).setText("")
            findViewById<TextInputEditText>(R.id.entryUser).error = getString(R.string.error_user)
            isValid = false
        }
        if (password.isEmpty() || password == "'") {
            findViewById<TextInputEditText>(R.id.entryPassword).setText("")
            findViewById<TextInputEditText>(R.id.entryPassword).error = getString(R.string.error_password)
            isValid = false
        }
        if (isValid) {
            doLogin(client, user, password)
        }
    }

    private fun doLogin(client: String?, userName: String?, password: String?) {
        // Any null or blank argument makes this return without feedback; trimmed non-empty input
        // from tryToLogIn passes.
        if (!client.isNullOrBlank() && !userName.isNullOrBlank() && !password.isNullOrBlank()) {
            // When offline, only a toast is shown and no request is made.
            if (DeviceInformation.isOnline(this)) {
                loginTask(client, userName, password)
            } else {
                Toast.makeText(this, R.string.deviceIsNotOnline, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun loginTask(client: String, userName: String, password: String) {
        val app = application as StartrackApp
        showLoginProgressDialog()
        // The request runs on Dispatchers.IO, and the coroutine resumes on the main thread.
        // Cancelling the dialog cancels this coroutine at the withContext suspension, so the lines
        // after it do not run.
        loginScope.launch {
            val loginResult = withContext(Dispatchers.IO) {
                app.api.sendLoginRequest(client, userName, password)
            }

            // Hidden before branching, so both the failure and success paths continue without the
            // dialog.
            hideLoginProgressDialog()

            if (loginResult !is LoginResult.Success) {
                CrashReporting.breadcrumb("Login failed")
                alert {
                    titleResource = R.string.login_failed_title
                    // ServerError and NetworkError put their own message into the text,
                    // CredentialsError has a fixed text, and any other non-success result falls
                    // back to the generic login_failed string.
                    val message = when (loginResult) {
                        is LoginResult.CredentialsError -> getString(R.string.error_login_credentials)
                        is LoginResult.ServerError -> getString(R.string.error_login_server, loginResult.message)
                        is LoginResult.NetworkError -> getString(R.string.error_login_network, loginResult.message)
                        else -> getString(R.string.login_failed)
                    }
                    this.message = message
                    positiveButton(android.R.string.ok) { }
                }.show()
            } else {
                CrashReporting.breadcrumb("Login success")
                // When api.preferences is null this whole block is skipped: app.preferences and
                // geofenceGroups keep their old values, yet loggedIn is still set to true below.
                withContext(Dispatchers.IO) {
                    app.api.preferences?.let {
                        app.preferences = it
                        val clientId = it.clientId.toString()
                        @Suppress("DEPRECATION")
                        CrashReporting.setUserId(
                            app.prettyReportingServer(),
                            clientId,
                            it.userName,
                            it.userFullName,
                            it.userId
                        )
                        // Falls back to an empty mutable list when poiGroupsMap or its conversion
                        // yields null.
                        app.geofenceGroups = it.poiGroupsMap?.toPoiGroupList()?.toMutableList() ?: mutableListOf()
                        app.api.fsUpdate(app)
                    }
                }
                app.loggedIn = true

                // Remove password from screen
                findViewById<TextInputEditText>(R.id.entryPassword).setText("")
                // finish() removes the login screen, so going back from MainActivity does not
                // return here.
                startActivity<MainActivity>("alert" to alertObject)
                finish()
            }
        }
    }

    private fun showLoginProgressDialog() {
        val msg = getString(R.string.startingSession)
        progressDialog?.dismiss()
        progressDialog = ProgressDialog.show(this, null, msg, true)
        progressDialog?.setCanceledOnTouchOutside(false)
        // The dialog can be cancelled with the back button but not by touching outside it;
        // cancelling triggers the listener below.
        progressDialog?.setCancelable(true)
        progressDialog?.setOnCancelListener {
            // Cancelling the children of loginScope stops the pending login coroutine, while the
            // scope stays usable for a later login attempt in this same activity.
            loginScope.coroutineContext.cancelChildren()
        }
        progressDialog?.show()
    }

    private fun hideLoginProgressDialog() {
        // Dismisses only a dialog that is still showing.
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("SERVERS", "requestCode: $requestCode resultCode: $resultCode data: $data")
        // Only handles a server-selection result that returned RESULT_OK with data; any other
        // request or result is ignored beyond logging.
        if (requestCode == REQUEST_SELECT_SERVER && resultCode == Activity.RESULT_OK && data != null) {
            val app = application as StartrackApp
            val server = data.getParcelableExtra<Server>("server_selected")
            if (server != null) {
                app.currentServer = server
                findViewById<TextView>(R.id.txtServerName).text = server.url
            }
            // The logo is reloaded from currentServer even when no server came back in the extra,
            // and without the placeholder used in onCreate.
            Picasso.get().load(app.currentServer!!.urlImage).into(
                findViewById<ImageView>(R.id.startrackLogo)
            )
        }
    }

    override fun onDestroy() {
        // Cancelling the whole scope, not just its children, stops any login still running, so it
        // cannot touch this activity after it is destroyed.
        loginScope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Ties the ServersActivity launch in onCreate to the check in onActivityResult.
         */
        private const val REQUEST_SELECT_SERVER = 3
    }


}
