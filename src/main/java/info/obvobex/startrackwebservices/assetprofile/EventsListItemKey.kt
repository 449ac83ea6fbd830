/*
 * Turns a key function that takes an index and an item into one that takes only an index. It looks
 * the item up in items, so the index must be in range.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.models.AssetEvent

internal class EventsListItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<@kotlin.jvm.JvmSuppressWildcards AssetEvent>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
