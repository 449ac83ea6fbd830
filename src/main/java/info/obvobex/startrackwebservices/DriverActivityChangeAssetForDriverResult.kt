/*
 * Asks the API to set the driver for the given asset and passes back its Boolean; DriverActivity
 * shows a toast when it is false.
 */
package info.obvobex.startrackwebservices

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetModel

suspend fun DriverActivity.changeAssetForDriverResult(app: StartrackApp, asset: AssetModel, driverId: Long) : Boolean {
    return app.api.setDriver(asset.id, driverId)
}
