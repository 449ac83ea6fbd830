/*
 * Backs the forms list screen by exposing inspection forms and their count as LiveData, finding
 * the points of interest at a location, and saving a completed form. A POI id is attached to saved
 * responses only if loadPoisContainingLocation found exactly one POI first. Both methods do
 * database work on the IO dispatcher and then call their callback from the ViewModel scope.
 */
package info.obvobex.startrackwebservices.forms

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import info.obvobex.startrackwebservices.db.Form
import info.obvobex.startrackwebservices.db.DbFormsRepository
import info.obvobex.startrackwebservices.db.PoiRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class FormsListViewModel(
    dbFormsRepository: DbFormsRepository,
    private val poiRepository: PoiRepository,
    private val formsRepository: DbFormsRepository
) : ViewModel() {

    val inspectionFormsCount: LiveData<Int> = dbFormsRepository.inspectionFormsCount
    val inspectionForms: LiveData<List<Form>> = dbFormsRepository.inspectionForms

    var currentPoiId: Long? = null
    var currentForm: Form? = null
    private var lastLocationForForms: Location? = null

    fun loadPoisContainingLocation(form: Form, location: Location, block: (List<PoiListItem>) -> Unit) {
        viewModelScope.launch {
            val pois = withContext(Dispatchers.IO) {
                poiRepository.retrievePoisNearLocation(LatLng(location.latitude, location.longitude))
            }
            // Exactly one POI is selected automatically. With several, the form and location are
            // kept so a choice can be made later. With none, no state changes.
            if (pois.size == 1) {
                currentPoiId = pois.first().poi.serverId
            } else if (pois.size > 1) {
                currentForm = form
                lastLocationForForms = location
            }
            block.invoke(pois)
        }
    }

    fun storeForm(formId: Long, formName: String, responses: String, timestamp: Long, vehicleId: Long, block: (Long) -> Unit) {
        val newResponses = if (currentPoiId != null) {
            responses.addPoiIdToResponse(currentPoiId!!)
        } else {
            responses
        }

        viewModelScope.launch {
            val dbId = withContext(Dispatchers.IO) {
                try {
                    val responsesJson = JSONObject(newResponses)
                    // vehicle_id is written into the responses JSON as well as passed as its own
                    // argument.
                    responsesJson.put("vehicle_id", vehicleId)
                    formsRepository.insertCompletedInspectionForm(formId, formName,
                            timestamp, responsesJson.toString(),vehicleId, -1L)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    -1L
                }
            }
            block.invoke(dbId)
            // Selection state is cleared after the callback, even when saving failed.
            currentPoiId = null
            currentForm = null
            lastLocationForForms = null
        }
    }
}
