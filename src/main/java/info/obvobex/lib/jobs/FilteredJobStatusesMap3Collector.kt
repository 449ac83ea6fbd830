/*
 * On each emission, fetches the current user's group ids and keeps the statuses that share one of
 * them or have no group limits.
 */
package info.obvobex.lib.jobs

import kotlinx.coroutines.flow.FlowCollector

class FilteredJobStatusesMap3Collector(
    private val downstream: FlowCollector<List<@JvmSuppressWildcards JobStatus>>,
    private val map: FilteredJobStatusesMap3,
) : FlowCollector<@JvmSuppressWildcards List<JobStatus>> {

    override suspend fun emit(value: List<@JvmSuppressWildcards JobStatus>) {
        // The !! throws when no user id is stored.
        val userId = map.model.authApiClient?.stsaPrefs?.userId!!
        val groupIds = map.model.usersRepository?.getUser(userId)?.groupIds

        val result = mutableListOf<JobStatus>()
        for (element in value) {
            // Null user groups allow every status. Example: user groups {1, 2} keep a status in
            // {2, 5} and drop one in {7}.
            val allowed = if (groupIds == null) true
            else if (element.userGroupIds.isNullOrEmpty()) true
            else groupIds.intersect(element.userGroupIds!!).isNotEmpty()

            if (allowed) {
                result.add(element)
            }
        }

        downstream.emit(result)
    }
}
