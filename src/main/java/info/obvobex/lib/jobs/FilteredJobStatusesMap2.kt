package info.obvobex.lib.jobs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map operator 2: Keep pending workflow statuses, dropping preset ones when preset statuses are disabled
 */
class FilteredJobStatusesMap2(
    private val upstream: Flow<List<JobStatus>>,
    val model: NewJobViewModel,
) : Flow<List<@JvmSuppressWildcards JobStatus>> {

    /**
     * Each collect call starts a new upstream collection with its own collector.
     */
    override suspend fun collect(
        collector: FlowCollector<List<@JvmSuppressWildcards JobStatus>>
    ) {
        // The collector reads the model at every emission, so repository settings are not captured
        // at collect time.
        upstream.collect(
            FilteredJobStatusesMap2Collector(
                downstream = collector,
                map = this@FilteredJobStatusesMap2
            )
        )
    }
}
