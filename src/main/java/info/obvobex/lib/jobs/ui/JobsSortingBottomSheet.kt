/*
 * Bottom sheet that lets the user sort jobs by time, distance or status and highlights the current
 * choice. newInstance stores the current option by enum name and whether distance is offered;
 * onViewCreated reads both back, hides the distance row when it isn't offered, tints the icon and
 * text of the selected row with the accent colour, and wires each row. A tap dismisses the sheet,
 * then tells the host listener which option was picked, passing the fragment's dialog.
 */
package info.obvobex.lib.jobs.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.models.SortingOption
import info.obvobex.lib.jobs.utils.ColorUtils
import info.obvobex.lib.log.LogModule

import kotlin.jvm.JvmStatic

class JobsSortingBottomSheet : BottomSheetDialogFragment() {

    /**
     * Null when the host doesn't implement JobSortingClickListener; taps then only dismiss the
     * sheet.
     */
    private var jobStatusClickListener: JobSortingClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.JobsBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val activity = requireContext()
        // Resolved from the context each time the view is created; the warning is logged only when
        // the host is also a LogModule.
        if (activity is JobSortingClickListener) {
            jobStatusClickListener = activity
        } else {
            (activity as? LogModule)?.logger?.w(JobSortingClickListener::class.java.simpleName + " needs to be implemented by parent activity")
        }
        return inflater.inflate(R.layout.jobs_lib_order_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val color = ColorUtils.getColorAttribute(requireContext(), R.attr.colorAccent)
        // The option round-trips as its enum name; a missing value defaults to HOUR, while a name
        // that is not a SortingOption constant makes valueOf throw.
        var sortingOption = requireArguments().getString(
            EXTRA_CURRENT_SORT_OPTION,
            SortingOption.HOUR.toString()
        ).let { SortingOption.valueOf(it) }

        // The flag defaults to false, so the distance row is hidden unless newInstance was given
        // true.
        if (!requireArguments().getBoolean(EXTRA_ENABLE_DISTANCE_OPTION, false)) {
            val layout = view.findViewById<LinearLayout>(R.id.distance_layout)
            layout.visibility = View.GONE

            // Distance sorting is unavailable, fall back to time
            if (sortingOption == SortingOption.DISTANCE) {
                sortingOption = SortingOption.HOUR
            }
        }

        // Only one row is tinted; any other option leaves every row in its default colours.
        when (sortingOption) {
            SortingOption.HOUR -> {
                view.findViewById<ImageView>(R.id.jobs_lib_time_icon).setColorFilter(color)
                view.findViewById<TextView>(R.id.jobs_lib_time_text).setTextColor(color)
            }

            SortingOption.DISTANCE -> {
                view.findViewById<ImageView>(R.id.jobs_lib_distance_icon).setColorFilter(color)
                view.findViewById<TextView>(R.id.jobs_lib_distance_text).setTextColor(color)
            }

            SortingOption.STATUS -> {
                view.findViewById<ImageView>(R.id.jobs_lib_status_icon).setColorFilter(color)
                view.findViewById<TextView>(R.id.jobs_lib_status_text).setTextColor(color)
            }

            else -> {}
        }

        val timeLayout = view.findViewById<LinearLayout>(R.id.time_layout)
        timeLayout.setOnClickListener {
            this.dismiss()
            jobStatusClickListener?.onTimeSelected(dialog)
        }
        val distanceLayout = view.findViewById<LinearLayout>(R.id.distance_layout)
        // The listener is still set when the row is gone, but a gone view receives no taps.
        distanceLayout.setOnClickListener {
            this.dismiss()
            jobStatusClickListener?.onDistanceSelected(dialog)
        }
        val statusLayout = view.findViewById<LinearLayout>(R.id.status_layout)
        statusLayout.setOnClickListener {
            this.dismiss()
            jobStatusClickListener?.onStatusSelected(dialog)
        }
    }

    interface JobSortingClickListener {
        fun onTimeSelected(dialog: Dialog?)
        fun onDistanceSelected(dialog: Dialog?)
        fun onStatusSelected(dialog: Dialog?)
    }

    companion object {
        private const val EXTRA_CURRENT_SORT_OPTION = "current_sort_option"
        private const val EXTRA_ENABLE_DISTANCE_OPTION = "enable_distance_option"

        @JvmStatic
        fun newInstance(currentSortingOption: SortingOption, enableDistance: Boolean): JobsSortingBottomSheet {
            return JobsSortingBottomSheet().also {
                it.arguments = Bundle().apply {
                    // Stored as the enum name so that onViewCreated can turn it back with valueOf.
                    putString(EXTRA_CURRENT_SORT_OPTION, currentSortingOption.toString())
                    putBoolean(EXTRA_ENABLE_DISTANCE_OPTION, enableDistance)
                }
            }
        }
    }
}
