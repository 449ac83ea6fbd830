/*
 * Binds a list of Stop values into stop_layout rows for a RecyclerView, showing each stop's place
 * name, its formatted time stamp and its duration. ViewHolder looks up the three text views once
 * per inflated row, so each bind only sets text.
 */
package info.obvobex.startrackwebservices.assetprofile

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.Stop
import info.obvobex.startrackwebservices.util.DateTool

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * [RecyclerView.Adapter] that displays a list of [Stop]s.
 */
class AssetEventListAdapter(
    private val mContext: Context, private val mValues: ArrayList<Stop>
) : RecyclerView.Adapter<AssetEventListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.stop_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val stop = mValues[position]
        holder.mTitle.text = stop.placeName
        // timeStamp is in seconds and Date expects milliseconds, so 1,700 becomes 1,700,000 ms
        // from the epoch. Day and month names follow the device's default locale.
        holder.mDate.text =
            SimpleDateFormat("EEE dd MMM yyyy · HH:mm", Locale.getDefault())
                .format(Date(stop.timeStamp * 1000L))
        holder.mDuration.text =
            DateTool.durationWithDays(stop.duration, mContext, 2)
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Holds the row's three text views, found once when the row is inflated and reused on every
     * bind.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mTitle: TextView = mView.findViewById(R.id.txtTitle)
        val mDate: TextView = mView.findViewById(R.id.txtDate)
        val mDuration: TextView = mView.findViewById(R.id.txtDuration)

        override fun toString(): String {
            // Appends the bound title to the default string.
            return super.toString() + " '" + mTitle.text + "'"
        }
    }

}
