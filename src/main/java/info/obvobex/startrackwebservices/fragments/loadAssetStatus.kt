/*
 * Fetches an asset's status on the IO dispatcher and applies it to the fragment, or offers a
 * retry.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.models.AssetStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadAssetStatus(assetInfoFragment: AssetInfoFragment) {
    val retrievedStatus: AssetStatus? = withContext(Dispatchers.IO) { assetInfoFragment.fetchAssetStatusResult() }
    // The stored asset, listener and status views change only on a non-null result; on null the
    // retry snackbar is shown instead.
    if(retrievedStatus != null) {
        assetInfoFragment.asset.status = retrievedStatus
        assetInfoFragment.listener?.onStatusLoaded(retrievedStatus)
        assetInfoFragment.populateAssetStatus(retrievedStatus)
    } else {
        assetInfoFragment.showRetrySnackbar()
    }
}
