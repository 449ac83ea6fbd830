/*
 * Holds the POI JSON schema for a create screen: loadPoisJsonSchema fetches it off the main thread
 * and publishes it through jsonSchema for observers.
 */
package info.obvobex.startrackwebservices.poi

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import info.obvobex.lib.pois.models.PoiJsonSchema

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CreatePoiViewModel(private val poisJsonSchemaRepository: PoisJsonSchemaRepository): ViewModel() {
    var customFields: MutableMap<String, String> = mutableMapOf()
    private val _jsonSchema = MutableLiveData<PoiJsonSchema>()
    val jsonSchema: LiveData<PoiJsonSchema> = _jsonSchema

    // Current value of the loaded schema, if any
    val jsonSchemaValue: PoiJsonSchema?
        get() = _jsonSchema.value

    fun loadPoisJsonSchema() {
        viewModelScope.launch {
            // The fetch blocks on a network call, so it runs on the IO dispatcher. The result is
            // set back on the main thread, and a failed fetch publishes null.
            val schema = withContext(Dispatchers.IO) {
                poisJsonSchemaRepository.fetchPoisJsonSchema()
            }

            _jsonSchema.value = schema
        }
    }
}
