/*
 * Single callback that receives a fresh list of jobs.
 */
package info.obvobex.lib.jobs.adapters

import info.obvobex.lib.jobs.models.Job

interface JobsUpdateListener {
    fun onJobsUpdated(jobs: List<Job>)
}
