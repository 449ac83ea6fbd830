/*
 * Makes a ListView hand its item clicks to the SectionAdapter set on it, which then maps each
 * click to a section and row.
 */
package info.obvobex.startrackwebservices.headerlistview

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView
import android.widget.ListAdapter

/**
 * A list of sections: a [SectionAdapter] set on it also gets the clicks on its rows.
 */
class HeaderListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListView(context, attrs) {

    override fun setAdapter(adapter: ListAdapter?) {
        super.setAdapter(adapter)
        // Any other adapter sets the listener to null, so a SectionAdapter set earlier stops
        // getting clicks.
        onItemClickListener = adapter as? SectionAdapter
    }
}
