/*
 * Record of a form response for one job: current page, responses held as one string, and
 * completion flag.
 */
package info.obvobex.lib.jobs.models

data class PendingFormOfJob(
    val id: Long,
    val responseId: Long,
    val formId: Long,
    val formTitle: String,
    val currentPage: Int,
    val responses: String,
    val localJobId: Long,
    val timestamp: Long,
    val completed: Boolean
)
