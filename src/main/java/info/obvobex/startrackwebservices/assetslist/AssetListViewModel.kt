/*
 * Keeps three observable lists, of vehicle statuses, tracker user statuses and users, for an asset
 * list, each starting empty. fetchAllStatuses, only while the app reports a network connection,
 * launches three independent coroutines that call the API on the IO dispatcher and set their list
 * back on the main thread. A list is replaced only by a non-null, non-empty result, so a failed or
 * empty fetch keeps the previous values.
 */
package info.obvobex.startrackwebservices.assetslist

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.TrackerUserStatus
import info.obvobex.startrackwebservices.models.User
import info.obvobex.startrackwebservices.models.VehicleStatus
import info.obvobex.startrackwebservices.settings.ApiUsersRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AssetListViewModel(
    val app: StartrackApp
    ) : ViewModel() {

    /**
     * Built lazily, on the first users fetch, from the app's login repository and service.
     */
    private val apiUsersRepository: ApiUsersRepository by lazy {
        ApiUsersRepository(app.api.loginRepository, app.api.service)
    }

    /** OBSERVABLE DATA OBJECTS */
    val vehicleStatusList = MutableLiveData<List<VehicleStatus>>().also {
        it.postValue( listOf() )
    }
    val trackerUserStatusList = MutableLiveData<List<TrackerUserStatus>>().also {
        it.postValue( listOf() )
    }
    val userList = MutableLiveData<List<User>>().also {
        it.postValue( listOf() )
    }

    /** MAKE THE  ASYNCHRONOUS API CALLS **/
    fun fetchAllStatuses() {
        // Offline, no fetch starts and observers keep their current lists.
        if (app.isNetworkConnected()) {
            fetchVehicleStatusList()
            fetchTrackerUserStatusList()
            fetchUsersList()
        }
    }

    private fun fetchVehicleStatusList() {
        viewModelScope.launch {
            val vehiclesStatus = withContext(Dispatchers.IO) { app.api.getVehicleStatusList() }
            // Comparing to true skips both null and empty results.
            if ( vehiclesStatus?.isNotEmpty() == true)
                vehicleStatusList.value = vehiclesStatus
        }
    }

    private fun fetchUsersList() {
        viewModelScope.launch {
            val users = withContext(Dispatchers.IO) { apiUsersRepository.fetchUsers() }
            if (users != null && users.isNotEmpty())
                userList.value = users
        }
    }

    private fun fetchTrackerUserStatusList() {
        viewModelScope.launch {
            val trackerUsersStatus = withContext(Dispatchers.IO) { app.api.getTrackerUserStatusList() }
            if ( trackerUsersStatus?.isNotEmpty() == true)
                trackerUserStatusList.value = trackerUsersStatus
        }
    }
}
