/*
 * Callback reporting changed counts of jobs and of closed jobs.
 */
package info.obvobex.lib.jobs

interface JobsCountListener {
    fun onJobsCountChanged(fragmentId: Int, count: Int)
    fun onClosedJobsCountChanged(count: Int)
}
