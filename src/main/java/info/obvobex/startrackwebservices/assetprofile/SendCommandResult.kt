/*
 * Suspending helper that sends a command with its parameter string for the current asset and
 * returns the API's string reply.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.AssetProfileActivity
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Command

inline suspend fun AssetProfileActivity.sendCommandResult(command: Command, params: String): String = (applicationContext as StartrackApp).api.sendCommand(asset.id, command, params)
