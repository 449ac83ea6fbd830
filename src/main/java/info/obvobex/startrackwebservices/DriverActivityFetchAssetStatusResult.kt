/*
 * Fetches the current status of one asset. Exceptions are passed to the caller, which catches them
 * and leaves the status line blank.
 */
package info.obvobex.startrackwebservices

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetStatus

suspend fun DriverActivity.fetchAssetStatusResult(assetId: Long) : AssetStatus {
    return (application as StartrackApp).api.getStatus(assetId)
}
