/*
 * The three outcomes of a job status update, as singleton objects.
 */
package info.obvobex.lib.jobs.repository

sealed class UpdateJobStatusResult {
    object Success : UpdateJobStatusResult()
    object Failed : UpdateJobStatusResult()
    object JobNotFound : UpdateJobStatusResult()
}
