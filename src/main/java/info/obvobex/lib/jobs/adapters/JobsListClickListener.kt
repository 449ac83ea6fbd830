/*
 * Lets list rows report taps on a job or on the sort control to the host.
 */
package info.obvobex.lib.jobs.adapters

import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.SortingOption

interface JobsListClickListener {
    fun onJobClicked(job: Job)

    fun onSortClicked(currentSortingOption: SortingOption)
}
