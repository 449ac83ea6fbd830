package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.models.AssetEvent

/**
 * Supplies no content type for any item.
 */
internal class EventsListContentType(
    private val items: List<@kotlin.jvm.JvmSuppressWildcards AssetEvent>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Items have no content type; the lookup only touches the item
        items[index]
        // Null for every index, so all items share one content type.
        return null
    }
}
