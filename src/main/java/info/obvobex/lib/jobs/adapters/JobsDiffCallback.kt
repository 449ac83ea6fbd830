/*
 * Tells RecyclerView's DiffUtil how two snapshots of the jobs list relate, so it can work out
 * which rows were inserted, removed, moved or changed. Job rows are matched by local id and
 * compared in full through isExactlyTheSame. Date header rows are matched and compared by groupId
 * alone.
 */
package info.obvobex.lib.jobs.adapters

import androidx.recyclerview.widget.DiffUtil

class JobsDiffCallback(private val oldList: List<Item>, private val newList: List<Item>) :
    DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val oldItem = oldList[oldPosition]
        val newItem = newList[newPosition]

        return if (oldItem is Item.JobItem && newItem is Item.JobItem) {
            oldItem.job.localId == newItem.job.localId
        } else if (oldItem is Item.DateHeaderItem && newItem is Item.DateHeaderItem) {
            oldItem.groupId == newItem.groupId
        } else {
            false
        }
    }

    override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val oldItem = oldList[oldPosition]
        val newItem = newList[newPosition]

        return if (oldItem is Item.JobItem && newItem is Item.JobItem) {
            oldItem.job.isExactlyTheSame(newItem.job)
        } else if (oldItem is Item.DateHeaderItem && newItem is Item.DateHeaderItem) {
            oldItem.groupId == newItem.groupId
        } else {
            false
        }
    }
}
