/*
 * Restricts each job status list from upstream to statuses visible to the current user's groups,
 * using the view model to reach user data during collection.
 */
package info.obvobex.lib.jobs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map operator 3: Filter by user's groups
 */
class FilteredJobStatusesMap3(
    private val upstream: Flow<List<JobStatus>>,
    val model: NewJobViewModel,
) : Flow<List<@JvmSuppressWildcards JobStatus>> {

    /**
     * Each collection gets its own collector.
     */
    override suspend fun collect(
        collector: FlowCollector<List<@JvmSuppressWildcards JobStatus>>
    ) {
        upstream.collect(
            FilteredJobStatusesMap3Collector(
                downstream = collector,
                map = this@FilteredJobStatusesMap3
            )
        )
    }
}
