/*
 * Filters each job status list from the upstream flow by the selected job type, doing the work in
 * a collector created for every collection.
 */
package info.obvobex.lib.jobs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map operator 1: Filter by selected job type
 */
class FilteredJobStatusesMap1(
    private val upstream: Flow<List<JobStatus>>,
    val selectedTypeId: Long?,
) : Flow<List<@JvmSuppressWildcards JobStatus>> {

    override suspend fun collect(
        collector: FlowCollector<List<@JvmSuppressWildcards JobStatus>>
    ) {
        // Nothing runs until a collector subscribes here.
        upstream.collect(
            FilteredJobStatusesMap1Collector(
                downstream = collector,
                map = this@FilteredJobStatusesMap1
            )
        )
    }
}
