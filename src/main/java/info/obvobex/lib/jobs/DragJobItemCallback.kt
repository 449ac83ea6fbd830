/*
 * Drag handling for the jobs list. getMovementFlags allows vertical drag only for items movable
 * within their group. onMove swaps rows of the same group in adapter.items. clearView reports the
 * reordered jobs once per drag. The moved flag is shared between onMove and clearView, and
 * swipe-to-refresh is switched off when a drag starts and back on when it ends.
 */
package info.obvobex.lib.jobs

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import info.obvobex.lib.jobs.adapters.Item
import info.obvobex.lib.jobs.adapters.JobsAdapter
import info.obvobex.lib.jobs.adapters.JobsUpdateListener
import java.util.Collections

/**
 * Moves a job up or down among the jobs of its own day; on drop the new order goes to the
 * listener. Swipe-to-refresh is off while dragging.
 */
class DragJobItemCallback(
    private val adapter: JobsAdapter,
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val listener: JobsUpdateListener,
) : ItemTouchHelper.Callback() {

    /**
     * Set by any accepted move and cleared in clearView, so a drag that ends without a move sends
     * nothing.
     */
    private var moved = false

    /**
     * With long-press off, a drag starts only when ItemTouchHelper.startDrag is called for a row.
     */
    override fun isLongPressDragEnabled() = false

    override fun isItemViewSwipeEnabled() = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // adapterPosition is NO_POSITION (-1) while a row is being rebound; getOrNull then yields
        // null and the row gets no drag flags.
        val item = adapter.items.getOrNull(viewHolder.adapterPosition)
        val dragFlags = if (item != null && item.isMovableWithinGroup()) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val from = viewHolder.adapterPosition
        val to = target.adapterPosition
        val fromItem = adapter.items.getOrNull(from) ?: return false
        val toItem = adapter.items.getOrNull(to) ?: return false
        // Only among the movable jobs of the same day
        if (toItem !is Item.JobItem || !toItem.isMovableWithinGroup() || toItem.groupId != fromItem.groupId) return false
        // The adapter's own list is swapped before notifying, so later positions and the final
        // report see the new order.
        Collections.swap(adapter.items, from, to)
        adapter.notifyItemMoved(from, to)
        moved = true
        return true
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) swipeRefreshLayout.isEnabled = false
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        swipeRefreshLayout.isEnabled = true
        if (moved) {
            moved = false
            // Reports every job in the list in its new order, not only those of the moved day;
            // other Item kinds are dropped by filterIsInstance.
            listener.onJobsUpdated(adapter.items.filterIsInstance<Item.JobItem>().map { it.job })
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }
}
