/*
 * Conversion helpers. One maps the server's preferences response into the app's StsaPrefs,
 * renaming the permission fields and filling two defaults. The other copies a Long-keyed map into
 * an androidx LongSparseArray.
 */
package info.obvobex.startrackwebservices.app

import androidx.collection.LongSparseArray
import info.obvobex.lib.auth.StsaPrefs
import info.obvobex.startrackwebservices.http.models.ApiPreferences

/**
 * Only two fields get defaults here: fuel units fall back to "gal" and modifyAllJobs falls back to
 * false. Every other nullable field passes through unchanged, and milesOdometerIds is copied to a
 * list, with null staying null.
 */
internal fun ApiPreferences.toStsaPrefs(): StsaPrefs {
    return StsaPrefs(
            userId = userId,
            clientId = clientId,
            userName = userName,
            userFullName = userFullName,
            fuelUnits = fuelUnits ?: "gal",
            currencySymbol = currencySymbol,
            isRefPointCreate = createPoisPermission,
            isRefPointsModify = editPoisPermission,
            isRefPointsAccess = poisAccess,
            geofenceGroupsPermission = poiGroupsPermission,
            milesOdometerIds = milesOdometerIds?.toList(),
            jobsCreate = createJobsPermission,
            jobsModifyAssignedToMe = modifyJobsAssignedToMePermission,
            jobsModifyAll = modifyAllJobsPermission ?: false,
            jobsAccess = jobsAccess
    )
}

fun <V> Map<Long, V>.toLongSparseArray(): LongSparseArray<V> {
    val sparseArray = LongSparseArray<V>()
    // Entries are put in the map's iteration order, and because map keys are unique, no put
    // overwrites another.
    forEach { (key, value) -> sparseArray.put(key, value) }
    return sparseArray
}
