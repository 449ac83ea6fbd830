/*
 * Binds each Stop to a row showing its place name, its start time and its duration. Every row
 * shares one click listener built in init. Binding stores the stop and its position as the row's
 * tag, and the listener reads that pair back to notify the fragment's callback.
 */
package info.obvobex.startrackwebservices.assetprofile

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
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.stop_layout.view.*

/**
 * [RecyclerView.Adapter] that can display a [Stop].
 */
class StopsRecyclerViewAdapter(
   private val mContext: Context,
   private val mValues: ArrayList<Stop>,
   private val mListener: StopsFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<StopsRecyclerViewAdapter.ViewHolder>() {
   // One instance serves all rows, so per-row data travels only through the view tag.
   private val mOnClickListener: View.OnClickListener

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      val view = LayoutInflater.from(parent.context)
         .inflate(R.layout.stop_layout, parent, false)
      return ViewHolder(view)
   }

   override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      val item = mValues[position]
      holder.mTitle.text = item.placeName

      // timeStamp is in seconds, so it is multiplied to get milliseconds; for example, 1700000000
      // becomes 1700000000000.
      val date = Date(item.timeStamp * 1000)
      // Created on each bind, and follows the device's default locale for day and month names.
      val sdf = SimpleDateFormat("EEE dd MMM yyyy · HH:mm", Locale.getDefault())
      holder.mDate.text = sdf.format(date)

      holder.mDuration.text = DateTool.durationWithDays(item.duration, mContext, 2)

      with(holder.mView) {
         // Must stay in step with the destructuring in init; rebinding overwrites it with the
         // current item and position.
         tag = Pair(item, position)
         setOnClickListener(mOnClickListener)
      }
   }

   override fun getItemCount(): Int {
      return mValues.size
   }

   inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
      val mTitle: TextView = mView.txtTitle
      val mDate: TextView = mView.txtDate
      val mDuration: TextView = mView.txtDuration

      override fun toString(): String {
         return super.toString() + " '" + mTitle.text + "'"
      }
   }

   init {
      mOnClickListener = View.OnClickListener { v ->
         val (item, position) = v.tag as Pair<*, *>
         // With a null listener, taps are ignored.
         mListener?.onListFragmentInteraction(item as Stop, position as Int) // Notify the listener that an item has been selected.
      }
   }
}
