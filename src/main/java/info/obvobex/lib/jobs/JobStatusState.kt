/*
 * Holds one snapshot of status data. Its defaults describe a loading state with no current status,
 * no statuses, and completion statuses still loading.
 */
package info.obvobex.lib.jobs

import org.joda.time.LocalDateTime

data class JobStatusState(
    val isLoading: Boolean = true,
    val status: Long? = null,
    val lastStatusChangeDate: LocalDateTime? = null,
    val jobStatuses: List<JobStatus> = emptyList(),
    val isPresetStatusesDisabled: Boolean = false,
    val completionStatusesState: CompletionStatusesState = CompletionStatusesState.Loading,
)
