/*
 * Builds a new list for each upstream emission holding the statuses that pass the type test, then
 * forwards it downstream in the same order.
 */
package info.obvobex.lib.jobs

import kotlinx.coroutines.flow.FlowCollector

class FilteredJobStatusesMap1Collector(
    private val downstream: FlowCollector<List<@JvmSuppressWildcards JobStatus>>,
    private val map: FilteredJobStatusesMap1,
) : FlowCollector<@JvmSuppressWildcards List<JobStatus>> {

    override suspend fun emit(value: List<@JvmSuppressWildcards JobStatus>) {
        val result = mutableListOf<JobStatus>()
        // Example: with selection 5, a status typed [5, 8] and an untyped one are kept, and one
        // typed [3] is dropped.
        for (element in value) {
            // Keep statuses without job types or with the selected job type
            if (element.jobTypeIds.isEmpty() || element.jobTypeIds.contains(map.selectedTypeId)) {
                result.add(element)
            }
        }
        downstream.emit(result)
    }
}
