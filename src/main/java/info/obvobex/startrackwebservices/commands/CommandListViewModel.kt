/*
 * Loads a vehicle's command history and exposes it as UI state. fetchCommands sets Loading, runs
 * the repository call on the IO dispatcher inside viewModelScope, then maps the response to
 * Success or to an Error of NO_DATA or UNSUCCESSFUL.
 */
package info.obvobex.startrackwebservices.commands

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.obvobex.startrackwebservices.models.CommandHistoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CommandListViewModel(
    private val commandsRepository: ApiCommandsRepository,
) : ViewModel() {

    /**
     * Only this class writes the mutable flow, and the public state exposes it read-only.
     */
    private val _state = MutableStateFlow<CommandsListState>(CommandsListState.Loading)
    val state: StateFlow<CommandsListState> = _state

    internal sealed class CommandsListState {
        object Loading : CommandsListState()
        data class Success(val data: List<CommandHistoryItem>) : CommandsListState()
        data class Error(val error: ErrorType) : CommandsListState()
    }

    enum class ErrorType {
        NO_DATA,
        UNSUCCESSFUL,
    }

    fun fetchCommands(
        vehicleId: Long,
        vehicleName: String
    ) {
        viewModelScope.launch {
            // Resetting to Loading first means a repeated fetch replaces an earlier Success or
            // Error before the new result arrives.
            _state.value = CommandsListState.Loading
            val response = withContext(
                Dispatchers.IO
            ) {
                commandsRepository.fetchCommandHistoryItems(vehicleId, 3000)
            }
            if (response.success) {
                // A successful response with null data still counts as a failure and is reported
                // as NO_DATA, not as an empty list.
                response.data?.let { result ->
                    _state.value = CommandsListState.Success(result)
                } ?: run {
                    _state.value = CommandsListState.Error(ErrorType.NO_DATA)
                }
            } else {
                _state.value = CommandsListState.Error(ErrorType.UNSUCCESSFUL)
            }
        }
    }

}
