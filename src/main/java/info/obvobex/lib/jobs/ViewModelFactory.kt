/*
 * Builds the jobs view models by taking every repository from the Application and passing each
 * constructor the subset it needs. The Application must implement PoisModule, FormsModule and
 * JobsModule. The repositories are resolved when the factory is constructed, so a wrong
 * Application type fails then, not when a model is requested. The logger and auth client are
 * optional and may be null. The start and end times reach only JobsListViewModel.
 */
package info.obvobex.lib.jobs

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import info.obvobex.apirepository.ApiJobsRepository
import info.obvobex.formslib.repository.FormsModule
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.lib.jobs.repository.JobTypesRepository
import info.obvobex.lib.jobs.repository.JobsJsonSchemaRepository
import info.obvobex.lib.jobs.repository.JobsModule
import info.obvobex.lib.jobs.repository.JobsRepository
import info.obvobex.lib.jobs.repository.ProductsRepository
import info.obvobex.lib.jobs.repository.UsersRepository
import info.obvobex.lib.jobs.ui.SearchJobsViewModel
import info.obvobex.lib.log.LogModule
import info.obvobex.lib.log.Logger
import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository

class ViewModelFactory(val app: Application, private val startTime: String? = null, private val endTime: String? = null) :
    ViewModelProvider.Factory {
    // Logger is only available when the application implements LogModule
    private val logger: Logger? = (app as? LogModule)?.logger

    /**
     * These are hard casts: the factory's constructor throws ClassCastException if the application
     * lacks PoisModule, and the same holds for FormsModule and JobsModule below.
     */
    private val poiRepository: PoiRepository = (app as PoisModule).poiRepository
    private val poiGroupRepository: PoiGroupRepository = (app as PoisModule).poiGroupRepository
    private val formsRepository: FormsRepository = (app as FormsModule).formsRepository
    private val apiJobsRepository: ApiJobsRepository = (app as JobsModule).apiJobsRepository
    private val jobsRepository: JobsRepository = (app as JobsModule).jobsRepository
    private val jobStatusesRepository: JobStatusesRepository = (app as JobsModule).jobStatusesRepository
    private val jobTypesRepository: JobTypesRepository = (app as JobsModule).jobTypesRepository
    private val jobsJsonSchemaRepository: JobsJsonSchemaRepository = (app as JobsModule).jobsJsonSchemaRepository
    private val usersRepository: UsersRepository = (app as JobsModule).usersRepository
    private val productsRepository: ProductsRepository = (app as JobsModule).productsRepository

    /**
     * This is a safe cast, so NewJobViewModel receives null when the application does not
     * implement AuthApiClient.
     */
    private val authApiClient = app as? AuthApiClient

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Branches are tried in order with isAssignableFrom, so a request for a supertype such as
        // ViewModel itself gets the first listed model, JobsListViewModel. The unchecked cast to T
        // holds because the built instance is always of a type assignable to modelClass.
        return when {
            modelClass.isAssignableFrom(JobsListViewModel::class.java) -> JobsListViewModel(
                apiJobsRepository, jobsRepository, jobStatusesRepository, logger, poiRepository, poiGroupRepository, usersRepository, startTime, endTime
            )
            modelClass.isAssignableFrom(NewJobViewModel::class.java) -> NewJobViewModel(
                jobsRepository,
                jobStatusesRepository,
                formsRepository,
                jobTypesRepository,
                poiRepository,
                poiGroupRepository,
                jobsJsonSchemaRepository,
                authApiClient,
                usersRepository,
                productsRepository,
            )
            modelClass.isAssignableFrom(JobsViewModel::class.java) -> JobsViewModel(jobsRepository)
            modelClass.isAssignableFrom(SearchJobsViewModel::class.java) -> SearchJobsViewModel(
                jobsRepository, jobStatusesRepository, logger, poiRepository, poiGroupRepository
            )

            else -> throw IllegalArgumentException("Unknown view model $modelClass")
        } as T
    }
}
