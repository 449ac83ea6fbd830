/*
 * Builds the AssetProfileViewModel for one asset, creating both event repositories from the app's
 * shared API login repository and service.
 */
package info.obvobex.startrackwebservices.assetprofile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetModel

class AssetProfileViewModelFactory(val app: StartrackApp, val asset: AssetModel) :
    ViewModelProvider.Factory {

    /**
     * Lazy, so each repository is created on the first create call and then reused by later calls
     * on this factory.
     */
    private val apiAssetEventsRepository by lazy {
        ApiAssetEventsRepository(app.api.loginRepository, app.api.service)
    }
    private val apiCustomEventsRepository by lazy {
        ApiCustomEventsRepository(app.api.loginRepository, app.api.service)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The unchecked cast to T is what the suppression above covers.
        return AssetProfileViewModel(asset, apiAssetEventsRepository, apiCustomEventsRepository) as T
    }
}
