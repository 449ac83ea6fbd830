/*
 * Checks how the app gets a session: typing credentials on the login screen, stored credentials on
 * the splash screen, a deep link that carries a server and a token, and logging in again after the
 * server drops the session. The server picker is covered too: a saved server is listed, chosen,
 * and returned to the login screen through a hand-delivered activity result. Each test builds the
 * screen from scratch against the base class's test server and checks the app's state or the next
 * screen that was started.
 */
package info.obvobex.startrackwebservices

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import info.obvobex.startrackwebservices.models.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {

    /**
     * The login button must stay disabled while the password is empty, so the check comes before
     * the password is typed.
     */
    private fun fillAndLogIn(login: Activity, client: String, user: String, password: String) {
        login.findViewById<EditText>(R.id.entryClient).setText(client)
        login.findViewById<EditText>(R.id.entryUser).setText(user)
        assertFalse(login.findViewById<Button>(R.id.btnLogin).isEnabled)
        login.findViewById<EditText>(R.id.entryPassword).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
    }

    private fun startedActivity(activity: Activity): Intent {
        // peek leaves the start queued, so the wait cannot take it; the following call then
        // removes and returns it.
        waitUntil("the next screen") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun goodLoginStoresCredentialsLoadsTheFleetAndOpensTheMainScreen() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The login screen shows the server it will use as host and port.
        assertEquals(server.hostAndPort(), login.findViewById<TextView>(R.id.txtServerName).text.toString())
        fillAndLogIn(login, "demo", "ana", "secret1")

        assertEquals(MainActivity::class.java.name, startedActivity(login).component!!.className)
        assertTrue(app.credentialsRepo.validCredentials())
        assertEquals("ana", app.preferences!!.userName)
        // A good login also loads four entries into the fleet list.
        assertEquals(4, app.fsUpdateList.size)
    }

    @Test
    fun wrongPasswordShowsTheCredentialsError() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fillAndLogIn(login, "demo", "ana", "wrong")

        val error = app.getString(R.string.error_login_credentials)
        waitUntil("the error") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() } == error }
        assertFalse(app.credentialsRepo.validCredentials())
    }

    @Test
    fun emptyFieldShowsItsErrorWhenLeft() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val client = login.findViewById<EditText>(R.id.entryClient)
        // Calls the focus listener directly with focus lost, as leaving the field does, without
        // moving focus.
        client.onFocusChangeListener.onFocusChange(client, false)
        assertEquals(app.getString(R.string.required_field), client.error.toString())
    }

    @Test
    fun storedCredentialsLogInByThemselves() {
        app.setShouldShowPrivacyNotice(false)
        // With the privacy notice off and the permissions granted, the splash screen has nothing
        // to ask and can go straight on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        app.credentialsRepo.setCredentials("demo", "luis", "secret2")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(MainActivity::class.java.name, startedActivity(splash).component!!.className)
        assertTrue(app.loggedIn)

        // Once the stored password no longer matches, the splash screen sends the user to the
        // login screen instead.
        app.credentialsRepo.setCredentials("demo", "luis", "changed")
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, startedActivity(again).component!!.className)
    }

    @Test
    fun changeServerListsSavedServersByNameAndSelectsOne() {
        // The name begins with A so that, listed by name, this server comes first.
        val other = Server("A other", "127.0.0.2:1")
        // The map is assigned back so that the property's setter receives the added server.
        app.savedServers = app.savedServers.apply { put(other.url, other) }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val change = login.findViewById<Button>(R.id.btnChangeServer)
        assertEquals(View.VISIBLE, change.visibility)
        change.performClick()
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(ServersActivity::class.java.name, request.intent.component!!.className)

        val servers = Robolectric.buildActivity(ServersActivity::class.java, request.intent).setup().get()
        val list = servers.findViewById<ListView>(R.id.lstServers)
        // Robolectric's ListView shadow builds the list's rows, so the adapter and item clicks can
        // be used without layout.
        shadowOf(list).populateItems()
        assertEquals("A other", (list.adapter.getItem(0) as Server).name)
        shadowOf(list).performItemClick(0)
        // The picker's result updates the login screen and the app's current server.
        shadowOf(login).receiveResult(request.intent, shadowOf(servers).resultCode, shadowOf(servers).resultIntent)

        assertEquals("127.0.0.2:1", login.findViewById<TextView>(R.id.txtServerName).text.toString())
        assertEquals("127.0.0.2:1", app.currentServer.url)
    }

    @Test
    fun deepLinkWithTokenSelectsTheServerAndLogsIn() {
        app.setShouldShowPrivacyNotice(false)
        val link = Uri.parse("https://example.app.link/open?server=${server.hostAndPort()}&name=Linked&token=tok-ana-7f3c")
        val tap = Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE)
        // Checks that the manifest routes a browsable view of this link to the splash screen.
        assertEquals(SplashActivity::class.java.name, app.packageManager.queryIntentActivities(tap, 0).single().activityInfo.name)
        Robolectric.buildActivity(SplashActivity::class.java, tap).setup()

        // The token login runs in the background, so the wait ends once a token is stored.
        waitUntil("the token login") { app.credentialsRepo.token != null }
        assertEquals("Linked", app.currentServer.name)
        assertEquals("tok-ana-7f3c", app.credentialsRepo.token)
        // The stored token must work for a later login call too.
        assertTrue(app.api.login())
    }

    @Test
    fun expiredSessionLogsInAgainOnce() {
        assertTrue(app.api.sendLoginRequest("demo", "ana", "secret1") is info.obvobex.startrackwebservices.http.LoginResult.Success)
        // After the server drops every session, a request must still get an answer by logging in
        // again.
        server.expireSessions()
        assertNotNull(app.api.fsUpdate())
    }
}
