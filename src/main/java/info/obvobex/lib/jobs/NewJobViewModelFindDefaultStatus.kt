/*
 * Chooses a default job status from the statuses for which isPendingWorkFlow() holds, ordered by
 * index.
 */
package info.obvobex.lib.jobs

internal suspend fun NewJobViewModel.findDefaultStatus(): JobStatus? {
    val workFlowStatuses = jobStatusRepository.getJobStatusesList()
            .filter { jobStatus -> jobStatus.isPendingWorkFlow() }
            .sortedBy { jobStatus -> jobStatus.index }

    val disablePresetJobStatuses: Boolean =
            jobStatusRepository.isDisablePresetJobStatuses()

    // With preset statuses disabled and more than one candidate, id 0 is skipped, so ids [0, 7]
    // give 7.
    if (disablePresetJobStatuses && workFlowStatuses.size > 1) {
        return workFlowStatuses.find { jobStatus -> jobStatus.id != 0L }
    }

    // Otherwise the lowest index wins, or null when none qualify.
    return workFlowStatuses.firstOrNull()
}
