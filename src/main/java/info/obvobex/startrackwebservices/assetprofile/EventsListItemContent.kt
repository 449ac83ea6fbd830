/*
 * Supplies the per-row content of a lazy list of asset events. It takes the row index, finds the
 * event at that index and draws it as an EventItem with the custom reasons from the UI state.
 */
package info.obvobex.startrackwebservices.assetprofile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import info.obvobex.startrackwebservices.models.AssetEvent

internal class EventsListItemContent(
    private val items: List<@kotlin.jvm.JvmSuppressWildcards AssetEvent>,
    private val uiState: AssetProfileViewModel.UiState,
    private val events: List<AssetEvent>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
            val event = items[index]
            // The first row is index 0. The last-row flag is checked against the size of the
            // separate events list, so with 5 events the row at index 4 is last.
            EventItem(
                event = event,
                customEventReasons = uiState.customEventReasons,
                isFirstEvent = index == 0,
                isLastEvent = index == events.size - 1
            )
        }
}
