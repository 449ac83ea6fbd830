/*
 * Loads the recent ids through the fragment, using the app's shared preferences file, and returns
 * that result.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.assetslist.AssetsFragment
import info.obvobex.startrackwebservices.app.StartrackApp as App

internal class RecentIdsLoader(private val fragment: AssetsFragment, private val app: App) {

    suspend fun load() = fragment.getRecentIds(app.sharedPreferencesFile)
}
