/*
 * Draws an EventHeader with the stored title as lazy list content, using no index or item.
 */
package info.obvobex.startrackwebservices.assetprofile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class StickyHeaderContent(
    private val title: String
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        EventHeader(title = title)
    }
}
