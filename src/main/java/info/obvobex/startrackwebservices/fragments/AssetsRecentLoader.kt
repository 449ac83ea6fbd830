/*
 * Checks whether the stored recent assets still belong to the signed-in client and user, then
 * shows either the recent list or the full list of the given AssetsFragment. A mismatch resets the
 * recent data before anything is read, and only a match leads to the IO lookup of recent ids.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.assetslist.AssetsFragment
import info.obvobex.startrackwebservices.app.StartrackApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AssetsRecentLoader(private val fragment: AssetsFragment, private val app: StartrackApp,
                         private val recentUser:String, private val recentClientID:Int){

    suspend fun load(){

        // If preferences is null, both values are null and never equal the stored pair, so the
        // reset branch runs with null arguments.
        val clientId = app.preferences?.clientId
        val userName = app.preferences?.userName


        // A different client or user invalidates the stored recent assets
        if (clientId != recentClientID.toLong() || userName != recentUser) {

            app.resetRecentAssets(clientId?.toInt(), userName)
            fragment.recentAssets = arrayListOf()
            fragment.switchToAllList()
            return
        }

        // The lookup runs on the IO dispatcher and load resumes on the caller's dispatcher before
        // touching the fragment.
        val recentIds = withContext(Dispatchers.IO) {
            app.recentIds(this@AssetsRecentLoader)
        }

        if (recentIds.isEmpty()){
            fragment.recentAssets = arrayListOf()
            fragment.switchToAllList()
        } else {
            // recentAssets is left as it is here; only the empty case clears it.
            fragment.switchToRecentList()
        }

    }
}
