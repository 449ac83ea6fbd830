package info.obvobex.lib.jobs.repository

import info.obvobex.apirepository.ApiJobsRepository

/**
 * Public opened jobs module for jobs API.
 */
interface JobsModule {
    companion object {
        /**
         * Intent action and extra key for opening a job from a notification; senders and receivers
         * must use these exact strings.
         */
        const val JOB_FROM_NOTIFICATION_ACTION = "job_from_notification_action"
        const val Tag = "JOBS_MODULE"
        const val JOB_FROM_NOTIFICATION_ID_EXTRA = "job_from_notification_id_extra"
    }

    /**
     * Direct API access, beside the repositories below.
     */
    val apiJobsRepository: ApiJobsRepository

    /**
     * Services and repositories
     */
    val jobTypesRepository: JobTypesRepository
    val jobStatusesRepository: JobStatusesRepository
    val usersRepository: UsersRepository
    val jobsRepository: JobsRepository
    val productsRepository: ProductsRepository
    val jobsJsonSchemaRepository: JobsJsonSchemaRepository

    /**
     * Resets job ordering to default job ordering value.
     */
    fun resetJobsOrder()
}
