/*
 * Keeps only pending-workflow statuses from each emission, also dropping preset ids when the
 * repository reports preset statuses disabled, and forwards the new list.
 */
package info.obvobex.lib.jobs

import kotlinx.coroutines.flow.FlowCollector

class FilteredJobStatusesMap2Collector(
    private val downstream: FlowCollector<List<@JvmSuppressWildcards JobStatus>>,
    private val map: FilteredJobStatusesMap2,
) : FlowCollector<@JvmSuppressWildcards List<JobStatus>> {

    override suspend fun emit(value: List<@JvmSuppressWildcards JobStatus>) {
        // Read on every emission, so a change to the setting applies to the next list.
        val isDisablePresetJobStatuses =
            map.model.jobStatusRepository.isDisablePresetJobStatuses()

        val result = mutableListOf<JobStatus>()
        if (isDisablePresetJobStatuses) {
            // Example: with the setting on, a pending status with id 1024 passes and one with id
            // 500 does not.
            for (element in value) {
                // Preset statuses use ids up to 1023
                if (element.isPendingWorkFlow() && element.id != 0L && element.id > 1023L) {
                    result.add(element)
                }
            }
        } else {
            for (element in value) {
                if (element.isPendingWorkFlow()) {
                    result.add(element)
                }
            }
        }

        downstream.emit(result)
    }
}
