/*
 * Suspending helper that asks the app's shared API for the commands available to the activity's
 * current asset.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.AssetProfileActivity
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Command

inline suspend fun AssetProfileActivity.fetchCommandListResult(): ArrayList<Command> {
    return (applicationContext as StartrackApp).api.getCommandList(asset.id)
}
