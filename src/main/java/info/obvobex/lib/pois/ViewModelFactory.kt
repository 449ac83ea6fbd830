/*
 * Builds the library's three view models, taking their repositories and the useAsAddress setting
 * from one PoisModule. ViewModelProvider calls create only when its store lacks an instance of the
 * requested class. create then picks the constructor by matching that class.
 */
package info.obvobex.lib.pois

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.data.PoisJsonSchemaRepository
import info.obvobex.lib.pois.newpoi.NewPoiViewModel
import info.obvobex.lib.pois.ui.CreateOrEditPoiViewModel
import info.obvobex.lib.pois.ui.SelectPoiViewModel

class ViewModelFactory(poisModule: PoisModule) :
    ViewModelProvider.Factory {
    /**
     * Dependencies are read from the module once, when the factory is constructed, and never
     * reread.
     */
    private val poiRepository: PoiRepository = poisModule.poiRepository
    private val poiGroupRepository: PoiGroupRepository = poisModule.poiGroupRepository
    private val apiPoiRepository: ApiPoiRepository = poisModule.apiPoiRepository
    private val poisJsonSchemaRepository: PoisJsonSchemaRepository = poisModule.poisJsonSchemaRepository
    private val poisConfig: PoiConfig = poisModule.poiConfig

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return when {
            modelClass.isAssignableFrom(SelectPoiViewModel::class.java) -> {
                SelectPoiViewModel(poiRepository, poiGroupRepository, apiPoiRepository) as T
            }
            modelClass.isAssignableFrom(CreateOrEditPoiViewModel::class.java) -> {
                CreateOrEditPoiViewModel(
                    apiPoiRepository,
                    poiRepository,
                    useAsAddress = poisConfig.useAsAddress
                ) as T
            }
            modelClass.isAssignableFrom(NewPoiViewModel::class.java) -> {
                NewPoiViewModel(
                    poiRepository,
                    poiGroupRepository,
                    poisJsonSchemaRepository,
                    useAsAddress = poisConfig.useAsAddress
                ) as T
            }
            else -> {
                // Any other class fails immediately rather than yielding an instance of the wrong
                // type.
                throw IllegalArgumentException("Unknown view model $modelClass")
            }
        }
    }
}
