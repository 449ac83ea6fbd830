/*
 * Builds the rows of a job contact list, mixing section headers with contact rows, and binds them
 * to a RecyclerView. The constructor fills filteredList from every contact by calling
 * prepareItemList with an empty filter. filter stores the text, and updateList rebuilds the rows,
 * diffs them against the shown rows and swaps them in. getItemViewType, onCreateViewHolder and
 * onBindViewHolder then choose the header or contact layout from the kind of row.
 */
package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.formslib.R
import info.obvobex.formslib.models.ExternalJobContact

import org.joda.time.LocalDate

import java.util.Date

class JobContactListAdapter(
    private val context: Context,
    private val jobContactList: ArrayList<ExternalJobContact>,
    private val onJobClicked: ((ExternalJobContact) -> Unit)? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private sealed class Item {
        data class HeaderItem(val title: String) : Item()
        data class JobContactItem(val externalJobContact: ExternalJobContact) : Item()
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
    }

    class ContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.job_title)
        val contactInfo: TextView = view.findViewById(R.id.job_contact_info)
    }

    /**
     * Kept so that every rebuild in updateList uses the last text passed to filter.
     */
    private var currentFilterText = ""
    /**
     * Rows currently shown; every RecyclerView callback reads it, so it must only change together
     * with a dispatched diff.
     */
    private val filteredList = mutableListOf<Item>()

    init {
        val initialList = prepareItemList("")
        filteredList.addAll(initialList)
    }

    /**
     * Sorts matches by startDateTime, newest first, and at equal times puts contacts without
     * contact info after those with it. Jobs at or after midnight today go under the today header.
     * Older jobs go under other jobs if a today header was already added, else under past jobs.
     * Example: a job at 10:00 today and one yesterday give today header, job, other header, job;
     * with only yesterday's job the rows are past header, job.
     */
    private fun prepareItemList(filterText: String): List<Item> {
        val itemList = mutableListOf<Item>()
        var currentHeader = ""
        val todayStartInDate = LocalDate().toDate()
        var addedCurrentJobs = false

        fun generateHeaderTitle(jobTime: Long, todayInDate: Date): Pair<String, Boolean> {
            return if (jobTime >= todayInDate.time) {
                Pair(context.getString(R.string.jobs_for_today_uppercase), true)
            } else if (addedCurrentJobs) {
                Pair(context.getString(R.string.other_jobs_uppercase), false)
            } else {
                Pair(context.getString(R.string.past_jobs_uppercase), false)
            }
        }

        for (jobContact in jobContactList
            .filter { it.doesAnyFieldMatch(filterText) }
            .sortedWith(compareBy({ -it.startDateTime }, { !it.hasContactInfo() }))
        ) {

            val (headerTitle, hasCurrentJobs) = generateHeaderTitle(jobContact.startDateTime, todayStartInDate)
            if (headerTitle != currentHeader) {
                if (hasCurrentJobs)
                    addedCurrentJobs = true
                itemList.add(Item.HeaderItem(headerTitle))
                currentHeader = headerTitle
            }
            itemList.add(Item.JobContactItem(jobContact))
        }
        return itemList
    }

    private fun updateList() {
        // Prepare required info for Diff point calculations.
        val preparedItemList = prepareItemList(currentFilterText)
        // Any two headers, or any two contacts, count as the same item, so areContentsTheSame
        // decides whether a matched row is rebound.
        val diffCallback = object : DiffUtil.Callback() {
            override fun getOldListSize() = filteredList.size
            override fun getNewListSize() = preparedItemList.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                (filteredList[oldItemPosition] is Item.HeaderItem) == (preparedItemList[newItemPosition] is Item.HeaderItem)

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                filteredList[oldItemPosition] == preparedItemList[newItemPosition]
        }

        // Updating Existing list.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        // The diff is computed while filteredList still holds the old rows, because the callback
        // reads it; the list is swapped before dispatch so the notified positions match
        // getItemCount.
        filteredList.clear()
        filteredList.addAll(preparedItemList)
        diffResult.dispatchUpdatesTo(this)
    }

    // <<<<<<<<<<<<<<<<<<<<<<<< Public >>>>>>>>>>>>>>>>>>>>>>>>
    fun filter(text: String) {
        currentFilterText = text
        updateList()
    }

    // <<<<<<<<<<<<<<<< RecyclerView Interface >>>>>>>>>>>>>>>>
    override fun getItemCount() = filteredList.count()

    /**
     * 0 marks a header and 1 a contact; onCreateViewHolder relies on the same values.
     */
    override fun getItemViewType(position: Int) = when (filteredList[position]) {
        is Item.HeaderItem -> 0
        else -> 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        return if (viewType == 0) {
            val view = layoutInflater.inflate(R.layout.jobs_contact_header, parent, false)
            HeaderViewHolder(view)
        } else {
            val view = layoutInflater.inflate(R.layout.jobs_contact_item, parent, false)
            ContactViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = filteredList[position]) {
            is Item.HeaderItem -> (holder as? HeaderViewHolder)?.title?.text = item.title
            is Item.JobContactItem -> (holder as? ContactViewHolder)?.apply {
                title.text = item.externalJobContact.title
                if (item.externalJobContact.hasContactInfo()) {
                    title.alpha = 1.0f
                    contactInfo.text = item.externalJobContact.nameAndContactInfoStr()
                    holder.itemView.setOnClickListener {
                        onJobClicked?.invoke(item.externalJobContact)
                    }
                } else {
                    // Rows without contact info are dimmed, and the listener is cleared because a
                    // recycled holder may still carry one from a contact bound earlier.
                    title.alpha = 0.38f
                    contactInfo.text = context.getString(R.string.no_contact)
                    holder.itemView.setOnClickListener(null)
                }
            }
        }
    }
}
