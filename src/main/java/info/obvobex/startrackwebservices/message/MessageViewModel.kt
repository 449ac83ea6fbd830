/*
 * Holds the state of a message being composed and sends the message through MessageRepository. The
 * message length, the send-in-progress flag and the chosen contacts each live in a conflated
 * broadcast channel, which keeps only its latest value. Each public Flow opens a new subscription
 * for every collector, so a new collector first receives the current value. Setters push values
 * through a main-thread scope that onCleared cancels. send checks its inputs, raises the progress
 * flag while the repository call runs, and maps the boolean result to a SendResult.
 */
package info.obvobex.startrackwebservices.message

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import info.obvobex.startrackwebservices.app.StartrackApp
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessageViewModel(application: Application) : AndroidViewModel(application) {

    private val app = this.getApplication<Application>() as StartrackApp
    private val messageRepository = MessageRepository(app.api.httpClient)

    private val viewModelScope = MainScope()

    private val messageCount = ConflatedBroadcastChannel(0)
    private val sendProgress = ConflatedBroadcastChannel(false)
    private val selectedContacts = ConflatedBroadcastChannel(listOf<Contact>())

    val count: Flow<Int> = flow { emitAll(messageCount.openSubscription()) }
    val progress: Flow<Boolean> = flow { emitAll(sendProgress.openSubscription()) }
    val contacts: Flow<List<Contact>> = flow { emitAll(selectedContacts.openSubscription()) }

    /**
     * The setter sends the new length from a launched coroutine, so count can briefly lag the
     * field; setting "hi" eventually emits 2.
     */
    var message = ""
        set(value) {
            viewModelScope.launch { messageCount.send(value.length) }
            field = value
        }

    override fun onCleared() {
        viewModelScope.cancel()
        super.onCleared()
    }

    suspend fun send(): SendResult {
        // Takes the latest snapshot of the chosen contacts and passes only their ids to the
        // repository.
        val to = selectedContacts.value.map { it.id }
        // An empty message or an empty contact list fails validation before any network call, and
        // the progress flag is left unchanged.
        if (message.isEmpty() || to.isEmpty()) {
            Log.w("MessageActivity", "Failed to send message=$message to contacts=$to")
            return SendResult.VALIDATION_FAILED
        } else {
            sendProgress.send(true)
            val resultStatus = try {
                messageRepository.sendMessage(to, message)
            } finally {
                // Progress is reset whether sendMessage returns, throws or is cancelled.
                withContext(NonCancellable) { sendProgress.send(false) }
            }
            // A false result from the repository becomes CONNECTION_ERROR, while an exception
            // reaches the caller only after progress has been reset.
            return if (resultStatus) SendResult.SUCCESS else SendResult.CONNECTION_ERROR
        }
    }

    fun setSelectedContacts(contacts: List<Contact>) {
        viewModelScope.launch { selectedContacts.send(contacts) }
    }

    enum class SendResult {
        SUCCESS, VALIDATION_FAILED, CONNECTION_ERROR
    }
}
