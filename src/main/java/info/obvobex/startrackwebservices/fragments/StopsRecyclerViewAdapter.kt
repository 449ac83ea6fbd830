/*
 * Binds a list of Stop objects to stop_layout rows, each showing the place name, date and
 * duration. Every bound row view carries a Pair of its stop and position as its tag. One click
 * listener, shared by all rows, reads that tag and forwards both values to the optional
 * interaction listener.
 */
package info.obvobex.startrackwebservices.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.Stop
import info.obvobex.startrackwebservices.util.DateTool

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StopsRecyclerViewAdapter(
    private val mContext: Context,
    private val mValues: ArrayList<Stop>,
    private val mListener: StopsFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<StopsRecyclerViewAdapter.ViewHolder>() {

    // listener for row click
    private val mOnClickListener: View.OnClickListener

    init {
        // Built once and reused for every row. The stop and position come from the clicked view's
        // tag, not from the adapter list, and clicks do nothing when mListener is null.
        mOnClickListener = View.OnClickListener { v ->
            val pair = v.tag as Pair<*, *>
            mListener?.onListFragmentInteraction(pair.first as Stop, pair.second as Int)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.stop_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val stop = mValues[position]
        holder.mTitle.text = stop.placeName
        // timeStamp is multiplied by 1000 because Date takes milliseconds, so 1700 becomes
        // Date(1700000). The pattern gives weekday, day, month and year, a middle dot, then
        // 24-hour time, all in the device locale.
        holder.mDate.text = SimpleDateFormat("EEE dd MMM yyyy \u00b7 HH:mm", Locale.getDefault()).format(Date(stop.timeStamp*1000))
        holder.mDuration.text = DateTool.durationWithDays(stop.duration, mContext, 2)

        with(holder.mView) {
            // The tag is replaced on every bind, so a recycled view reports the stop it currently
            // shows; the position is the one at bind time.
            tag = Pair(stop, position)
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val mTitle: TextView = mView.findViewById(R.id.txtTitle)
        val mDate: TextView = mView.findViewById(R.id.txtDate)
        val mDuration: TextView = mView.findViewById(R.id.txtDuration)

        override fun toString(): String {
            // Adds the title text so a holder can be told apart when printed.
            return super.toString() + " '" + mTitle.text + "'"
        }
    }
}
