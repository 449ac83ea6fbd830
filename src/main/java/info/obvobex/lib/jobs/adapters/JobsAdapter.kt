/*
 * Drives a RecyclerView list of jobs, with an optional sort button row on top and date header
 * rows, and hands the same list to the sticky-header library. setData rebuilds the rows from job
 * items using the sorter chosen by the selected option, then diffs the old list against the new
 * one with JobsDiffCallback and dispatches the changes. setSortOption and setJobStatuses re-run
 * setData on the current jobs, while setLocation and setUsers only redraw rows. The status and
 * user maps, the location and the sort option are shared state, read both while sorting and while
 * binding rows.
 */
package info.obvobex.lib.jobs.adapters

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.models.SortingOption
import info.obvobex.lib.jobs.models.User

class JobsAdapter(
    private val mContext: Context,
    private val clickListener: JobsListClickListener? = null,
    private val dragListener: JobDragListener? = null,
    private val orientation: Orientation = Orientation.ASC,
    private val sortingEnabled: Boolean = false,
    private var sortingOptionSelected: SortingOption = SortingOption.HOUR,
    private val showSupervisorFields: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyHeaderHandler {


    /**
     * Current device location. When it is null, DISTANCE sorting falls back to date ordering and
     * isDistanceEnabled is false.
     */
    private var location: Location? = null

    /**
     * Statuses keyed by id, passed to the sorters and to every job row. setJobStatuses replaces
     * them as a whole.
     */
    private val statuses: MutableMap<Long, JobStatus> = mutableMapOf()
    /**
     * Users keyed by id, read only when binding job rows.
     */
    private val users: MutableMap<Long, User> = mutableMapOf()

    /**
     * Rows in display order. setData replaces this list only after the diff against the previous
     * list has been computed.
     */
    var items: MutableList<Item> = mutableListOf()


    /**
     * Keeps only the job rows, dropping the sort button and header rows, because setData adds
     * those back itself.
     */
    fun setSortOption(sortingOption: SortingOption) {
        this.sortingOptionSelected = sortingOption
        val jobItems = this.items.filterIsInstance<Item.JobItem>()
        setData(jobItems)
    }

    /**
     * The sort button always sits at index 0 when enabled, followed by the sorter output. For
     * example, with sortingEnabled, HOUR and jobs on two days, the rows are: button, header, jobs,
     * header, jobs.
     */
    fun setData(jobItems: List<Item.JobItem>) {
        // Crea una nuova lista per i dati ordinati
        val sortedItems = mutableListOf<Item>().apply {
            if (sortingEnabled) {
                add(Item.SortButtonItem()) // Aggiunge il pulsante di ordinamento se abilitato
            }
        }

        // Ordina gli elementi in base all'opzione di ordinamento scelta
        when (sortingOptionSelected) {
            SortingOption.DISTANCE -> {
                val location = this.location
                if (location != null) {
                    sortedItems += sortedByDistance(jobItems, statuses, location)
                } else {
                    sortedItems += sortedByDatetime(jobItems, statuses = statuses, orientation = orientation)
                }
            }
            SortingOption.HOUR -> {
                sortedItems += sortedByDatetime(jobItems, statuses = statuses, orientation = orientation)
            }
            SortingOption.STATUS -> {
                sortedItems += sortedByStatus(jobItems, statuses = statuses)
            }
        }

        // Calcola la differenza e notifica l'adapter
        DiffUtil.calculateDiff(JobsDiffCallback(this.items, sortedItems)).also {
            this.items = sortedItems
            it.dispatchUpdatesTo(this)
        }
    }

    /**
     * Only rows with a point of interest depend on the location, so only those are redrawn. The
     * order is not recomputed here; a DISTANCE sort uses the new location at the next setData
     * call.
     */
    fun setLocation(location: Location?) {
        this.location = location

        this.items.forEachIndexed { index: Int, item: Item ->
            when (item) {
                is Item.JobItem -> {
                    if (item.hasPoi()) {
                        notifyItemChanged(index)
                    }
                }
                else -> {}
            }
        }
    }

    val isDistanceEnabled: Boolean
        get() = location != null

    /**
     * The sticky header handler reads the same list the adapter shows, so header positions match
     * adapter positions.
     */
    override fun getAdapterData(): List<*> = this.items

    override fun getItemCount(): Int = items.size

    /**
     * The view type is the ordinal of the item's type, and onCreateViewHolder compares it against
     * the same ordinals.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            Item.Type.SORT_BUTTON.ordinal -> {
                SortingViewHolder(
                    inflater.inflate(R.layout.jobs_lib_sorting_button_layout, parent, false),
                    clickListener,
                )
            }

            Item.Type.HEADER.ordinal -> {
                HeaderViewHolder(
                    inflater.inflate(R.layout.jobs_lib_event_history_header_item, parent, false)
                )
            }

            Item.Type.JOB.ordinal -> {
                JobViewHolder(
                    mContext,
                    inflater.inflate(R.layout.jobs_lib_job_list_item, parent, false),
                    dragListener,
                    clickListener,
                )
            }

            else -> throw NotImplementedError("Unknown job item type")
        }
    }

    /**
     * Each holder casts the item at its position to the type its view type implies. This holds
     * only while getItemViewType and onCreateViewHolder stay aligned.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (viewHolder) {
            is JobViewHolder -> {
                viewHolder.bind(
                    items[position] as Item.JobItem,
                    statuses,
                    location,
                    users,
                    showSupervisorFields
                )
            }
            is HeaderViewHolder -> {
                viewHolder.bind(mContext, items[position] as Item.DateHeaderItem)
            }
            is SortingViewHolder -> {
                viewHolder.bind(mContext, this.sortingOptionSelected)
            }
        }
    }

    /**
     * Returns the adapter position of the first job row whose local id matches, or null when none
     * does. A null or 0 id returns null at once. Positions count the sort button and header rows.
     */
    fun getIndexOfJobWithLocalId(jobLocalId: Long?): Int? {
        if (jobLocalId == null || jobLocalId == 0L) return null
        return this.items
            .mapIndexed { index, item ->
                ItemIndexed(
                    index,
                    item
                )
            }
            .find {
                when(it.item) {
                    is Item.JobItem -> it.item.job.localId == jobLocalId
                    else -> false
                }
            }
            ?.index
    }

    /**
     * When ids repeat in the input, the later status overwrites the earlier one.
     */
    fun setJobStatuses(jobStatuses: List<JobStatus>) {
        statuses.clear()
        val statusMap = LinkedHashMap<Long, JobStatus>().apply {
            jobStatuses.forEach { put(it.id, it) }
        }
        statuses.putAll(statusMap)
        // Statuses affect ordering and every bound row, so the shown jobs are sorted again with them
        // and the whole list is refreshed.
        setData(this.items.filterIsInstance<Item.JobItem>())
        notifyDataSetChanged()
    }

    /**
     * Users affect only binding, not ordering, so there is no re-sort. A duplicate id keeps the
     * last user.
     */
    fun setUsers(users: List<User>) {
        this.users.clear()
        val usersMap = LinkedHashMap<Long, User>().apply {
            users.forEach { put(it.id, it) }
        }
        this.users.putAll(usersMap)
        notifyDataSetChanged()
    }

    /**
     * Returns the live map, not a copy, so later setJobStatuses calls change what a caller holds.
     */
    fun getJobStatuses(): Map<Long, JobStatus> {
        return statuses
    }

    /**
     * Pairs an adapter position with its row for the lookup in getIndexOfJobWithLocalId.
     */
    inner class ItemIndexed(
        val index: Int,
        val item: Item,
    )

    /**
     * Direction used by sortedByDatetime, both for the order of days and for the order within a
     * day.
     */
    enum class Orientation {
        ASC,
        DESC
    }
}
