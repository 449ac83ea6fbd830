/*
 * Holds the Settings screen's data. The signed-in user is found on the IO dispatcher by matching
 * the stored user id against the user list. A photo upload moves photoState from UPDATING to
 * UPDATED or FAILED and reloads the user on success. The preference getters read the app's
 * preferences on every access and fall back to empty or false values when there are no
 * preferences. Map type and traffic are passed through to the app.
 */
package info.obvobex.startrackwebservices.settings

import android.net.Uri
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.User
import info.obvobex.startrackwebservices.util.EncodingTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Settings tab: the signed-in user with their photo, the map settings and log out.
 */
class SettingsViewModel(
    private val app: StartrackApp,
    private val apiUsersRepository: ApiUsersRepository
) : ViewModel() {

    /**
     * UPDATED and FAILED stay until the screen calls photoStateShown.
     */
    enum class PhotoState { NONE, UPDATING, UPDATED, FAILED }

    /**
     * null until loaded, or when the user list fails or does not contain the id.
     */
    private val _user = MutableLiveData<User?>()
    val user: LiveData<User?> = _user

    private val _photoState = MutableLiveData(PhotoState.NONE)
    val photoState: LiveData<PhotoState> = _photoState

    /** The signed-in user's id, from the preferences of the login. */
    private val userId: Long get() = app.preferences?.userId ?: 0

    /**
     * These read the preferences on each access, giving "", false or null when there are none.
     */
    val userFullName: String get() = app.preferences?.userFullName ?: ""

    val userName: String get() = app.preferences?.userName ?: ""

    val smsEnabled: Boolean get() = app.preferences?.enableSmsSending ?: false

    val jobsAccess: Boolean get() = app.preferences?.jobsAccess ?: false

    val tutorialsUrl: String? get() = app.preferences?.tutorials?.url

    var mapType: Int
        get() = app.getMapType()
        set(value) {
            app.setMapType(value)
        }

    var trafficEnabled: Boolean
        get() = app.trafficEnabled
        set(value) {
            app.trafficEnabled = value
        }

    init {
        // The user starts loading as soon as the view model is created.
        loadUser()
    }

    /**
     * Finds the signed-in user in the user list, for the photo.
     */
    fun loadUser() {
        viewModelScope.launch {
            // The id is read on the main thread before switching to IO.
            val id = userId
            _user.value = withContext(Dispatchers.IO) {
                apiUsersRepository.fetchUsers()?.find { it.id == id }
            }
        }
    }

    /**
     * Sends the picture at uri as the user's photo, then reloads the user.
     */
    fun updateUserPhoto(uri: Uri) {
        _photoState.value = PhotoState.UPDATING
        viewModelScope.launch {
            val updated = withContext(Dispatchers.IO) {
                try {
                    val encoded = EncodingTools.getEncodedBitmap(app, uri.toString())
                    // A picture that cannot be encoded fails without calling the server.
                    encoded != null && apiUsersRepository.updateUserPhoto(userId, encoded)
                } catch (e: Exception) {
                    // Any failure while encoding or uploading ends as FAILED instead of
                    // propagating.
                    Log.w("SettingsViewModel", "Failed to update the photo", e)
                    false
                }
            }
            _photoState.value = if (updated) PhotoState.UPDATED else PhotoState.FAILED
            // The user is reloaded so the new photo url reaches the observer.
            if (updated) loadUser()
        }
    }

    /** The result of the last photo update has been shown. */
    fun photoStateShown() {
        _photoState.value = PhotoState.NONE
    }

    /**
     * The photo's address; the server may give it relative to itself.
     */
    fun photoUrl(user: User): String? {
        val url = user.pictureUrl
        return when {
            // An empty url gives null. Anything starting with "http" is used as is, which covers
            // https. Otherwise "/img/u.jpg" and "img/u.jpg" both become the same path under the
            // current server.
            url.isNullOrEmpty() -> null
            url.startsWith("http") -> url
            else -> "https://${app.currentServer.url}/${url.removePrefix("/")}"
        }
    }

    /**
     * Forgets the session and the stored credentials.
     */
    fun logout() {
        app.logout()
    }
}
