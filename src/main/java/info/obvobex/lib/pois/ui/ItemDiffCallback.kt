/*
 * Tells DiffUtil how two Item lists differ. An item matches another only when both are the same
 * kind: a header with a header, an any-location item with one of the same location, or a POI item
 * with one whose poi has the same localId. Content checks run only on matched pairs, and each kind
 * compares different fields.
 */
package info.obvobex.lib.pois.ui

import androidx.recyclerview.widget.DiffUtil

class ItemDiffCallback(val old: List<Item>, val new: List<Item>): DiffUtil.Callback() {
    override fun getOldListSize() = old.size

    override fun getNewListSize() = new.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val (oldFragment, newFragment) = old[oldItemPosition] to new[newItemPosition]

        return when {
            // Any two headers count as the same item, so a header never shows up as moved or
            // replaced.
            oldFragment is HeaderItem && newFragment is HeaderItem -> return true
            oldFragment is AnyLocationItem && newFragment is AnyLocationItem -> oldFragment.location == newFragment.location
            oldFragment is PoiItem && newFragment is PoiItem -> oldFragment.poi.localId == newFragment.poi.localId

            else -> false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val (oldFragment, newFragment) = old[oldItemPosition] to new[newItemPosition]
        return when {
            oldFragment is HeaderItem && newFragment is HeaderItem -> true
            oldFragment is AnyLocationItem && newFragment is AnyLocationItem -> oldFragment.location == newFragment.location && oldFragment.address == newFragment.address
            // Only distance is compared, so a POI whose other fields change but keeps its distance
            // is treated as unchanged.
            oldFragment is PoiItem && newFragment is PoiItem -> oldFragment.distance == newFragment.distance

            else -> false
        }
    }
}
