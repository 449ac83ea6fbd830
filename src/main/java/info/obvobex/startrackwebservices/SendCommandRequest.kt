/*
 * Sends a named command with string parameters for this asset and returns the API result directly.
 */
package info.obvobex.startrackwebservices

import info.obvobex.startrackwebservices.app.StartrackApp

suspend fun AssetProfileActivity.requestSendCommand(command: String, params: Map<String, String>) =
    (applicationContext as StartrackApp).api.sendCommand(asset.id, command, params)
