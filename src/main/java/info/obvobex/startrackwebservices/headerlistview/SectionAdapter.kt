/*
 * Turns sections, each an optional header plus rows, into the flat positions a ListView works
 * with, and maps positions back. Subclasses give the counts, views and items per section. getCount
 * adds up the sections, and locate walks them to turn each position into (section, row) for items,
 * view types, enabling, views and clicks. Nothing is cached, so every lookup walks the sections
 * again. The counts must not change between getCount and the later lookups, or locate can throw.
 */
package info.obvobex.startrackwebservices.headerlistview

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter

/**
 * A list adapter made of sections: each section may start with a header view, followed by its
 * rows. Positions of the list are mapped to (section, row); a header has row -1.
 */
abstract class SectionAdapter : BaseAdapter(), AdapterView.OnItemClickListener {

    abstract fun numberOfSections(): Int

    abstract fun numberOfRows(section: Int): Int

    abstract fun getRowView(section: Int, row: Int, convertView: View?, parent: ViewGroup): View

    abstract fun getRowItem(section: Int, row: Int): Any?

    open fun hasSectionHeaderView(section: Int): Boolean = false

    open fun getSectionHeaderView(section: Int, convertView: View?, parent: ViewGroup?): View? = null

    open fun getSectionHeaderItemViewType(section: Int): Int = 0

    open fun getSectionHeaderViewTypeCount(): Int = 1

    open fun onRowItemClick(parent: AdapterView<*>?, view: View, section: Int, row: Int, id: Long) {}

    /**
     * The section and row at a list position; row is -1 for a section header.
     */
    private fun locate(position: Int): Pair<Int, Int> {
        // Example: section 0 has a header and 2 rows, section 1 has 3 rows and no header. Position
        // 0 gives (0,-1) and position 2 gives (0,1). Position 3 is past section 0's size of 3, so
        // start becomes 3 and it gives (1,0).
        var start = 0
        for (section in 0 until numberOfSections()) {
            val header = if (hasSectionHeaderView(section)) 1 else 0
            val size = header + numberOfRows(section)
            if (position < start + size) {
                return Pair(section, position - start - header)
            }
            start += size
        }
        // Positions at or past getCount end here, and so does every position when there are no
        // sections.
        throw IndexOutOfBoundsException("position $position")
    }

    override fun getCount(): Int {
        var count = 0
        for (section in 0 until numberOfSections()) {
            count += numberOfRows(section) + if (hasSectionHeaderView(section)) 1 else 0
        }
        return count
    }

    override fun getItem(position: Int): Any? {
        val (section, row) = locate(position)
        return if (row < 0) null else getRowItem(section, row)
    }

    /**
     * The id is the flat position itself, so a row's id changes when sections above it grow or
     * shrink.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * One more type than the header types, for the rows.
     */
    override fun getViewTypeCount(): Int = getSectionHeaderViewTypeCount() + 1

    /**
     * Headers take the first types; all rows share the last one.
     */
    override fun getItemViewType(position: Int): Int {
        val (section, row) = locate(position)
        // Header types must stay in 0 until getSectionHeaderViewTypeCount() so they never share
        // the row type. With the defaults, headers are type 0 and rows type 1.
        return if (row < 0) getSectionHeaderItemViewType(section) else getSectionHeaderViewTypeCount()
    }

    /**
     * Headers can't be clicked or selected. Because areAllItemsEnabled is false, the ListView asks
     * about each position.
     */
    override fun isEnabled(position: Int): Boolean = locate(position).second >= 0

    override fun areAllItemsEnabled(): Boolean = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val (section, row) = locate(position)
        return if (row < 0) {
            // A header that gives no view gets an empty View, since getView must return one.
            getSectionHeaderView(section, convertView, parent) ?: View(parent.context)
        } else {
            getRowView(section, row, convertView, parent)
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val (section, row) = locate(position)
        // Clicks on headers are dropped. Rows go to onRowItemClick with their row number inside
        // the section.
        if (row >= 0) onRowItemClick(parent, view, section, row, id)
    }
}
