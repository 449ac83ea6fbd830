/*
 * Builds JobViewModel for a ViewModelProvider from repositories exposed by the Application. The
 * Application must implement FormsModule, JobsModule, PoisModule and AuthApiClient, since each
 * field casts it. Only JobViewModel can be created.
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
import info.obvobex.lib.jobs.repository.JobsModule
import info.obvobex.lib.jobs.repository.JobsRepository
import info.obvobex.lib.jobs.repository.UsersRepository
import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository

class JobViewModelFactory(val app: Application) : ViewModelProvider.Factory {

    /**
     * These casts run when the factory is built, so a missing module fails with ClassCastException
     * right away, not at create time.
     */
    private val formsRepository: FormsRepository = (app as FormsModule).formsRepository

    private val jobsRepository: JobsRepository = (app as JobsModule).jobsRepository
    private val apiJobsRepository: ApiJobsRepository = (app as JobsModule).apiJobsRepository
    private val jobTypesRepository: JobTypesRepository = (app as JobsModule).jobTypesRepository

    private val poiRepository: PoiRepository = (app as PoisModule).poiRepository
    private val apiPoiRepository: ApiPoiRepository = (app as PoisModule).apiPoiRepository
    private val poiGroupRepository: PoiGroupRepository = (app as PoisModule).poiGroupRepository

    private val jobStatusesRepository: JobStatusesRepository = (app as JobsModule).jobStatusesRepository
    private val usersRepository: UsersRepository = (app as JobsModule).usersRepository
    private val authApiClient: AuthApiClient = app as AuthApiClient

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also true for supertypes such as ViewModel itself, which then receive a JobViewModel.
        return if (modelClass.isAssignableFrom(JobViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            JobViewModel(
                jobsRepository, apiJobsRepository,
                formsRepository,
                jobTypesRepository,
                poiRepository, apiPoiRepository,
                poiGroupRepository,
                jobStatusesRepository,
                usersRepository,
                authApiClient,
            ) as T
        } else {
            // Any other requested class is rejected.
            throw IllegalArgumentException("Unknown view model $modelClass")
        }
    }
}
