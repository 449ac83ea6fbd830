/*
 * Fills one job row of a RecyclerView list from an Item.JobItem, plus lookup maps of statuses and
 * users, the user's location and a supervisor flag. bind sets the texts, fade and drag handling
 * itself and hands distance, time, place and status to private helpers. The order of those calls
 * matters: bindTime sets the drag handle's visibility before bind overrides it, and the recurrence
 * icon offset reads the time label's visibility, which bindTime has just set. Holders are
 * recycled, so each view's visibility is set on both paths instead of being left from an earlier
 * bind.
 */
package info.obvobex.lib.jobs.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.location.Location
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.User
import info.obvobex.lib.jobs.parseColor
import info.obvobex.lib.jobs.utils.DateStringFormatUtils
import info.obvobex.lib.jobs.utils.TimeUtils
import info.obvobex.lib.pois.ui.distanceToLocation
import org.jetbrains.anko.dip
import kotlin.math.roundToInt

/**
 * Both listeners are optional; when one is null, the matching long-press, handle touch or row
 * click does nothing. The held context supplies the strings and status colors.
 */
class JobViewHolder(
    val context: Context,
    view: View,
    private val dragListener: JobDragListener?,
    private val clickListener: JobsListClickListener?
) : RecyclerView.ViewHolder(view) {

    fun bind(
        item: Item.JobItem,
        statuses: Map<Long, JobStatus>,
        userLocation: Location?,
        users: Map<Long, User>,
        showSupervisorFields: Boolean
    ) {
        val job = item.job

        val active = item.job.isActive(statuses)

        // Only these seven text fields fade to 30% for an inactive job; the status, status date,
        // overdue label, recurrence icon and drag handle keep full opacity.
        val translucentIfInactive = if (active) { 1f } else { .3f }
        itemView.findViewById<TextView>(R.id.job_field_title).alpha =
            translucentIfInactive
        itemView.findViewById<TextView>(R.id.job_item_assigned_users).alpha =
            translucentIfInactive
        itemView.findViewById<TextView>(R.id.job_item_poi).alpha =
            translucentIfInactive
        itemView.findViewById<TextView>(R.id.job_item_address).alpha =
            translucentIfInactive
        itemView.findViewById<TextView>(R.id.job_item_distance).alpha =
            translucentIfInactive
        itemView.findViewById<TextView>(R.id.job_item_description).alpha =
            translucentIfInactive
        itemView.findViewById<TextView>(R.id.job_item_time).alpha =
            translucentIfInactive
        itemView.findViewById<TextView>(R.id.job_field_title).text = item.job.objective

        itemView.findViewById<TextView>(R.id.job_item_description).visibility =
            if (job.description.isNullOrEmpty()) { GONE } else { VISIBLE }
        itemView.findViewById<TextView>(R.id.job_item_description).text = item.job.description

        itemView.findViewById<TextView>(R.id.job_item_address).visibility =
            if (job.address.isNullOrEmpty()) { GONE } else { VISIBLE }
        itemView.findViewById<TextView>(R.id.job_item_address).text = item.job.address

        // Hidden first, then shown only when at least one name resolves; old text from a recycled
        // row may remain but stays hidden.
        itemView.findViewById<TextView>(R.id.job_item_assigned_users).visibility = GONE
        if (showSupervisorFields) {
            val assignedUserIds = job.assignedUserIds
            // A non-empty assignedUserIds list takes precedence over the single assignedUserId.
            // Ids with no entry in users are dropped, so for ids [3, 7] where only 3 maps to "X",
            // the text is "X"; if none resolve, the joined string is blank and the field stays
            // hidden.
            if (assignedUserIds.isNullOrEmpty()) {
                val user = users[job.assignedUserId]
                if (user != null) {
                    itemView.findViewById<TextView>(R.id.job_item_assigned_users).visibility = VISIBLE
                    itemView.findViewById<TextView>(R.id.job_item_assigned_users).text = user.name
                }
            } else {
                val userNames = assignedUserIds.mapNotNull { assignedUserId ->
                    users[assignedUserId]?.name
                }
                val assignedUsersStr = userNames.joinToString(", ")
                if (assignedUsersStr.isNotBlank()) {
                    itemView.findViewById<TextView>(R.id.job_item_assigned_users).visibility = VISIBLE
                    itemView.findViewById<TextView>(R.id.job_item_assigned_users).text =
                        assignedUsersStr
                }
            }
        }

        bindDistance(item.poiItem, userLocation)
        bindTime(item, active)
        bindPoi(item.poiItem)

        // Dragging is allowed only for active jobs that can move within their group. Both a
        // long-press on the row and a touch-down on the handle start it; the handle consumes only
        // ACTION_DOWN and lets other events pass.
        if (active && item.isMovableWithinGroup()) {
            itemView.findViewById<ImageView>(R.id.job_item_drag).visibility = VISIBLE
            itemView.setOnLongClickListener {
                dragListener?.onStartDrag(this)
                true
            }
            itemView.findViewById<ImageView>(R.id.job_item_drag).setOnTouchListener { _, event ->
                when(event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        dragListener?.onStartDrag(this)
                        true
                    }
                    else -> false
                }
            }
        } else {
            // Both the handle's touch listener and the row's long-click listener from an earlier
            // bind are cleared here, since holders are recycled.
            itemView.findViewById<ImageView>(R.id.job_item_drag).visibility = GONE
            itemView.findViewById<ImageView>(R.id.job_item_drag).setOnTouchListener(null)
            itemView.setOnLongClickListener(null)
        }

        bindStatus(job, statuses)

        itemView.findViewById<ImageView>(R.id.job_item_recurrence_icon).visibility =
            if (item.job.isRecurrent()) { VISIBLE } else { GONE }

        // Relies on bindTime having already run. When the time label is shown, the icon is lifted
        // by 8 dp, converted to pixels by dip.
        if (itemView.findViewById<TextView>(R.id.job_item_time).visibility != VISIBLE) {
            itemView.findViewById<ImageView>(R.id.job_item_recurrence_icon).translationY = 0f
        } else {
            itemView.findViewById<ImageView>(R.id.job_item_recurrence_icon).translationY =
                itemView.context.dip(-8).toFloat()
        }

        // Set again on every bind so the lambda captures this row's current job, not one from an
        // earlier binding.
        itemView.setOnClickListener {
            clickListener?.onJobClicked(job)
        }
    }

    /**
     * The distance is shown only when both a place and a user location are known.
     */
    private fun bindDistance(poi: PoiItem?, userLocation: Location?) {
        if (poi == null || userLocation == null) {
            itemView.findViewById<TextView>(R.id.job_item_distance).visibility = GONE
            return
        }
        itemView.findViewById<TextView>(R.id.job_item_distance).visibility = VISIBLE
        val currentLocation = LatLng(userLocation.latitude, userLocation.longitude)
        val distance = poi.poi.distanceToLocation(currentLocation)
        // Values of 1000 or more are divided by 1000 and shown in the km string with one decimal,
        // so 1500 gives "1.5". String.format uses the default locale, so the decimal separator can
        // vary. Smaller values go unchanged into the other string.
        if (distance >= 1000) {
            val distanceKmStr = String.format("%.1f", distance / 1000.0)
            itemView.findViewById<TextView>(R.id.job_item_distance).text =
                context.getString(R.string.jobs_lib_job_distance_colon_km, distanceKmStr)
        } else {
            itemView.findViewById<TextView>(R.id.job_item_distance).text =
                context.getString(R.string.jobs_lib_job_distance_colon, distance)
        }
    }

    /**
     * Looks the status up by job.status. An unknown key shows the not_available text in
     * cancelled_gray, and a color that parseColor cannot read also falls back to cancelled_gray.
     */
    private fun bindStatus(job: Job, statuses: Map<Long, JobStatus>) {
        val (statusName, statusColor) = statuses[job.status]?.let {
            it.name to it.color.parseColor(context, R.color.cancelled_gray)
        } ?: run {
            context.getString(R.string.not_available) to ContextCompat.getColor(context, R.color.cancelled_gray)
        }

        // Background tint: status color at ~10% opacity
        val tintAlpha = 0.10f
        val tintRed = android.graphics.Color.red(statusColor)
        val tintGreen = android.graphics.Color.green(statusColor)
        val tintBlue = android.graphics.Color.blue(statusColor)
        // 255 × 0.10 = 25.5, which rounds to 26 (0x1A), so a status color of 0xFF2196F3 gives a
        // background tint of 0x1A2196F3.
        val tintColor = Color.argb((255 * tintAlpha).roundToInt(), tintRed, tintGreen, tintBlue)

        itemView.findViewById<TextView>(R.id.job_item_status).text = statusName
        itemView.findViewById<TextView>(R.id.job_item_status).setTextColor(statusColor)
        itemView.findViewById<TextView>(R.id.job_item_status).backgroundTintList =
            ColorStateList.valueOf(tintColor)
        // The status label's icon takes the full-strength status color, not the faint background
        // tint.
        TextViewCompat.setCompoundDrawableTintList(
            itemView.findViewById<TextView>(R.id.job_item_status),
            ColorStateList.valueOf(statusColor)
        )

        val statusChangeDate = job.lastStatusChangeDate
        if (statusChangeDate != null) {
            itemView.findViewById<TextView>(R.id.job_item_status_change_date).visibility = VISIBLE
            itemView.findViewById<TextView>(R.id.job_item_status_change_date).text =
                DateStringFormatUtils.shortRelativeToToday(context, statusChangeDate.toDate(), true)
        } else {
            itemView.findViewById<TextView>(R.id.job_item_status_change_date).visibility = GONE
        }

        // Only a positive value shows the overdue label, as a short duration followed by the
        // "late" string; zero or negative hides it.
        val lateSeconds = job.lateSeconds()
        if (lateSeconds > 0) {
            itemView.findViewById<TextView>(R.id.job_item_completion_overdue).visibility = VISIBLE
            itemView.findViewById<TextView>(R.id.job_item_completion_overdue).text =
                "${TimeUtils.shortDurationStr(lateSeconds)} ${context.getString(R.string.late)}"
        } else {
            itemView.findViewById<TextView>(R.id.job_item_completion_overdue).visibility = GONE
        }
    }

    /**
     * Shows either the time or the drag handle depending on movability. bind later sets the handle
     * again, so an inactive movable job ends with both the time and the handle hidden.
     */
    private fun bindTime(item: Item.JobItem, active: Boolean) {
        val job = item.job

        itemView.findViewById<TextView>(R.id.job_item_time).visibility =
            if (item.isMovableWithinGroup()) { GONE } else { VISIBLE }
        itemView.findViewById<ImageView>(R.id.job_item_drag).visibility =
            if (item.isMovableWithinGroup()) { VISIBLE } else { GONE }

        val startTime = job.startDateTime
        val endTime = job.endDateTime

        // Red is used only when the job is both overdue and active; otherwise the time is black.
        itemView.findViewById<TextView>(R.id.job_item_time).setTextColor(
            ContextCompat.getColor(
                itemView.context,
                if (item.isOverdue() && active) {
                    R.color.red
                } else {
                    android.R.color.black
                }
            )
        )
        // "hh:mm a" gives a 12-hour clock, so a job from 09:00 to 17:30 reads "09:00 AM • 05:30
        // PM". With only a start time, just that time is shown; with no start time, the text is
        // empty even if an end time exists.
        itemView.findViewById<TextView>(R.id.job_item_time).text = when {
            (startTime != null && endTime != null) ->
                "${startTime.toLocalTime().toString("hh:mm a")} • ${
                    endTime.toLocalTime()
                        .toString("hh:mm a")
                }"
            (startTime != null) -> startTime.toLocalTime().toString("hh:mm a")
            else -> ""
        }
    }

    /**
     * The place label shows the place's name, with its icon tinted by the group color. An
     * unreadable color falls back to poi_without_group. With no place, the label is hidden and its
     * old text and tint are left untouched.
     */
    private fun bindPoi(poi: PoiItem?) {
        itemView.findViewById<TextView>(R.id.job_item_poi).visibility =
            if (poi != null) {
                VISIBLE
            } else {
                GONE
            }
        poi?.let {
            val groupColor = it.color.parseColor(itemView.context, R.color.poi_without_group)
            itemView.findViewById<TextView>(R.id.job_item_poi).text = it.poi.name
            TextViewCompat.setCompoundDrawableTintList(
                itemView.findViewById<TextView>(R.id.job_item_poi),
                ColorStateList.valueOf(groupColor)
            )
        }

    }

}
