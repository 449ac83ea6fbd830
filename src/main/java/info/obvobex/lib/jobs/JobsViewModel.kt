package info.obvobex.lib.jobs

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import info.obvobex.lib.jobs.repository.JobsRepository

/**
 * Exposes repository counts as LiveData for the jobs screen.
 */
public class JobsViewModel(jobsRepository: JobsRepository) : ViewModel() {

    // Number of jobs without a date and without retry errors
    val countJobsWithoutDate: LiveData<Int> = jobsRepository.countJobsWithoutDateAndWithoutRetryErrors()
}
