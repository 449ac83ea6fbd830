/*
 * Chooses between the recent and the full assets list. A changed client id or user name resets the
 * recent data, and an empty set of stored recent ids also falls back to the full list.
 */
package info.obvobex.startrackwebservices.assetslist

import info.obvobex.startrackwebservices.app.StartrackApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun recentCheckCoroutine(
    app: StartrackApp,
    recentClientId: Int,
    recentUser: String?,
    fragment: AssetsFragment
) {
    val prefs = app.preferences

    val currentClientId = prefs.clientId
    val currentUser = prefs.userName

    // recentClientId is widened to Long to compare with the stored id; a null recentUser differs
    // from any non-null stored name.
    if (currentClientId != recentClientId.toLong() || currentUser != recentUser) {
        app.resetRecentAssets(currentClientId.toInt(), currentUser)
        fragment.switchToAllList()
        return
    }

    // Reading the ids runs on the IO dispatcher because it reads the shared preferences file.
    val recentList = withContext(Dispatchers.IO) {
        fragment.getRecentIds(app.sharedPreferencesFile)
    }

    if (recentList.isEmpty()) {
        fragment.recentAssets = ArrayList()
        fragment.switchToAllList()
    }
    else {
        fragment.switchToRecentList()
    }
}
