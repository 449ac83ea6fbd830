/*
 * Suspending helper that fetches one command's parameter list through the app's API, keyed by the
 * given id and the command's name.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.AssetProfileActivity
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Command
import info.obvobex.startrackwebservices.models.CommandParameter

inline suspend fun AssetProfileActivity.fetchCommandParametersResult(id: Long, command: Command): ArrayList<CommandParameter> {
    // The id comes from the caller, not from asset.id as in the sibling helpers.
    return (applicationContext as StartrackApp).api.getCommandParams(id, command.commandName)
}
