/*
 * Builds the app's view models from their classes. Each one gets the application, the current Api,
 * or repositories that are built on first use and kept for the factory's life. getInstance keeps
 * one factory and replaces it once the application's Api changes, so view models made afterwards
 * get repositories tied to the new server. create picks the branch whose class the requested type
 * can be assigned from, and throws for any other.
 */
package info.obvobex.startrackwebservices

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.assetslist.AssetListViewModel
import info.obvobex.startrackwebservices.commands.ApiCommandsRepository
import info.obvobex.startrackwebservices.commands.CommandListViewModel
import info.obvobex.startrackwebservices.createticket.CreateTicketViewModel
import info.obvobex.startrackwebservices.db.AppDb
import info.obvobex.startrackwebservices.db.DbFormsRepository
import info.obvobex.startrackwebservices.db.DbPoiGroupRepository
import info.obvobex.startrackwebservices.db.DbPoiRepository
import info.obvobex.startrackwebservices.db.PoiRepository
import info.obvobex.startrackwebservices.forms.FormsListViewModel
import info.obvobex.startrackwebservices.http.ApiFormsRepository
import info.obvobex.startrackwebservices.message.ContactViewModel
import info.obvobex.startrackwebservices.message.MessageViewModel
import info.obvobex.startrackwebservices.poi.CreatePoiViewModel
import info.obvobex.startrackwebservices.poi.PoisJsonSchemaRepository
import info.obvobex.startrackwebservices.settings.ApiUsersRepository
import info.obvobex.startrackwebservices.settings.SettingsViewModel

@Suppress("UNCHECKED_CAST")
class ViewModelFactory(val app: StartrackApp) : ViewModelProvider.Factory {

    /** The Api the repositories below were made for; another server gets a new factory. */
    private val api = app.api

    /**
     * Opened on first use by a repository below, so a factory that only serves view models needing
     * the app never touches the database.
     */
    private val db: AppDb by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AppDb.getInstance(app) }

    /**
     * Reused by dbFormsRepository. formsRepository below builds its own ApiFormsRepository, so the
     * two form repositories share DAOs but not this Api-side instance.
     */
    private val apiFormsRepository by lazy { ApiFormsRepository(app, app.api) }
    private val dbFormsRepository by lazy {
        DbFormsRepository(
            db.formDao(), db.completedFormDao(), apiFormsRepository,
            db.pendingFormDao()
        )
    }


    /**
     * Pairs the point and point-group DAO repositories for FormsListViewModel.
     */
    private val poiRepository by lazy {
        PoiRepository(
            DbPoiRepository(db.poiDao()),
            DbPoiGroupRepository(db.poiGroupDao())
        )
    }


    private val formsRepository by lazy {
        DbFormsRepository(
            db.formDao(), db.completedFormDao(), ApiFormsRepository(
                app, app.api
            ), db.pendingFormDao()
        )
    }

    private val poisJsonSchemaRepository by lazy {
        PoisJsonSchemaRepository(app.api.loginRepository, app.api.service)
    }


    private val apiUsersRepository by lazy {
        ApiUsersRepository(
            app.api.loginRepository,
            app.api.service
        )
    }

    private val apiCommandsRepository by lazy {
        ApiCommandsRepository(
            app.api.loginRepository,
            app.api.service
        )
    }

    /**
     * Branches are checked top to bottom and the first class assignable to modelClass wins.
     * Repositories are only built when a branch that uses them runs.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val viewModel = when {
            modelClass.isAssignableFrom(FormsListViewModel::class.java) -> FormsListViewModel(
                dbFormsRepository, poiRepository, formsRepository
            )
            modelClass.isAssignableFrom(MessageViewModel::class.java) -> MessageViewModel(app)

            modelClass.isAssignableFrom(ContactViewModel::class.java) -> ContactViewModel(app)

            modelClass.isAssignableFrom(AssetListViewModel::class.java) -> AssetListViewModel(
                app
            )

            modelClass.isAssignableFrom(CreatePoiViewModel::class.java) -> CreatePoiViewModel(
                poisJsonSchemaRepository
            )

            modelClass.isAssignableFrom(CreateTicketViewModel::class.java) -> CreateTicketViewModel(
                app, app.api
            )

            modelClass.isAssignableFrom(SettingsViewModel::class.java) -> SettingsViewModel(
                app,
                apiUsersRepository
            )

            modelClass.isAssignableFrom(CommandListViewModel::class.java) ->  CommandListViewModel(
                apiCommandsRepository
            )

            else -> throw IllegalArgumentException("Unknown view model $modelClass")
        }

        // This cast is unchecked, hence the class-level suppression. The chosen branch's class is
        // assignable to modelClass, so the cast holds for every type listed.
        return viewModel as T
    }

    companion object {
        /**
         * One factory per server, so the lazily built repositories are shared by every view model
         * it creates.
         */
        private var instance: ViewModelFactory? = null

        @Synchronized
        fun getInstance(context: Context): ViewModelFactory {
            // Throws ClassCastException unless the application context is a StartrackApp.
            val app = context.applicationContext as StartrackApp
            // Compares by equals. When the app's Api is replaced, a fresh factory supersedes the
            // cached one and its lazily built repositories, while view models already created keep
            // theirs.
            return instance?.takeIf { it.api == app.api } ?: ViewModelFactory(app).also {
                instance = it
            }
        }
    }
}
