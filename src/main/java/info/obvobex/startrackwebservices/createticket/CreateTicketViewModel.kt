/*
 * Keeps the state of a ticket-creation screen: the chosen assets, and one observable status that
 * goes from None to Loading and then to Success or Error. createTicket checks the comment and logs
 * it through CrashReporting. It then starts a coroutine in viewModelScope that calls
 * createTicketTask once when there are zero or one assets, or once per asset otherwise.
 * createTicketTask runs on the IO dispatcher and sends the comment and up to two encoded images to
 * the Api. The final state is set only after every request has returned.
 */
package info.obvobex.startrackwebservices.createticket

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.obvobex.startrackwebservices.app.CrashReporting
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.http.Api
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.settings.ProblemError
import info.obvobex.startrackwebservices.util.EncodingTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CreateTicketViewModel(private val app: StartrackApp, private val api: Api) : ViewModel() {

    private val _createTicketState = MutableLiveData<CreateTicketState>(CreateTicketState.None())
    val createTicketState: LiveData<CreateTicketState> = _createTicketState

    private val _assets = MutableLiveData<List<AssetModel>>()
    val assets: LiveData<List<AssetModel>> = _assets

    fun setAssets(list: List<AssetModel>) {
        _assets.value = list
    }

    /**
     * Works on a copy so that LiveData gets a new list. Only the first equal entry is removed, and
     * a null list becomes empty.
     */
    fun removeAsset(asset: AssetModel) {
        val currentAssets = _assets.value?.toMutableList()
        currentAssets?.remove(asset)
        _assets.value = currentAssets ?: emptyList()
    }

    fun createTicket(comment: String, images: List<Uri>) {
        // Set the state to loading.
        _createTicketState.value = CreateTicketState.Loading()

        // Whitespace-only comments count as empty. Loading was already set, so the state moves
        // from Loading straight to Error.
        if (comment.trim().isEmpty()) {
            // Don't allow creating a ticket if no comment was given.
            _createTicketState.value = CreateTicketState.Error(ErrorType.EMPTY_COMMENT)
            return
        }

        // Wrap the comment in an error for crash reporting.
        val problemError = ProblemError(comment)

        // Log the error to crash reporting.
        CrashReporting.log(problemError)

        viewModelScope.launch {
            // Zero or one asset takes this path. With no assets, assetId is null and one ticket is
            // sent with a null asset id.
            if (_assets.value.isNullOrEmpty() || _assets.value!!.size == 1) {
                val assetId = _assets.value?.firstOrNull()?.id
                val result = createTicketTask(assetId, comment, images)
                // Set the state to success if the ticket was successfully created.
                val createTicketState = when (result) {
                    true -> CreateTicketState.Success()
                    else -> CreateTicketState.Error(ErrorType.UNSUCCESSFUL)
                }
                _createTicketState.value = createTicketState
            } else {
                // Tickets are sent one at a time in list order, and a failure doesn't stop the
                // loop. For example, with assets A, B and C where only B fails, all three calls
                // run and the result is Error(UNSUCCESSFUL, [B]).
                val failedAssets = mutableListOf<AssetModel>()
                for (asset in _assets.value!!) {
                    val result = createTicketTask(asset.id, comment, images)
                    if (!result) {
                        failedAssets.add(asset)
                    }
                }
                if (failedAssets.isNotEmpty()) {
                    _createTicketState.value = CreateTicketState.Error(ErrorType.UNSUCCESSFUL, failedAssets)
                } else {
                    _createTicketState.value = CreateTicketState.Success()
                }
            }
        }
    }

    /**
     * Only the first two URIs are encoded, so any later images are dropped, and a missing image is
     * passed as null. The Boolean comes straight from api.createTicket.
     */
    private suspend fun createTicketTask(vehicleID: Long?, comment: String, images: List<Uri>): Boolean {
        return withContext(Dispatchers.IO) {
            val imageData = images.getOrNull(0)?.encode(app)
            val imageData2 = images.getOrNull(1)?.encode(app)
            api.createTicket(assetId = vehicleID, text = comment, imageData = imageData, imageData2 = imageData2)
        }
    }

    /**
     * errorType is set only for Error. Error's assets list holds the failed assets and is filled
     * only on the multi-asset path.
     */
    sealed class CreateTicketState(val errorType: ErrorType? = null) {
        class None : CreateTicketState()
        class Loading : CreateTicketState()
        class Success : CreateTicketState()
        class Error(errorType: ErrorType, val assets: List<AssetModel>? = null) : CreateTicketState(errorType)
    }

    enum class ErrorType {
        EMPTY_COMMENT,
        UNSUCCESSFUL
    }
}
