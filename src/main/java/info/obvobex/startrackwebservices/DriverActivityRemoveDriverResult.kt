/*
 * Clears the driver of an asset by the asset's id; false makes DriverActivity show the
 * remove-failed toast.
 */
package info.obvobex.startrackwebservices

import info.obvobex.startrackwebservices.app.StartrackApp

suspend fun DriverActivity.removeDriverResult(app: StartrackApp, assetId: Long) : Boolean {
    return app.api.resetDriver(assetId)
}
