/*
 * Lets the user edit a recurrence made of a frequency code, a repeat interval and an optional end
 * date, then reports the choice to the host. show() puts the starting Recurrence into the
 * arguments, onCreate copies it into currentRecurrence, and onCreateDialog fills the spinner, the
 * interval field and the radio group from it. Picking a date writes straight into
 * currentRecurrence.endDate, and the OK handler reads the widgets plus that field before calling
 * the listener. OK is disabled while the end-date option is checked and no date has been picked
 * yet.
 */
package info.obvobex.lib.jobs.ui

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.models.Recurrence

import java.util.Calendar
import java.util.Date

import org.joda.time.LocalDateTime

class CustomRecurrenceDialog : DialogFragment() {

    /**
     * Set only when the host context implements the interface; if it stays null, pressing OK
     * reports nothing.
     */
    private var customRecurrenceDialogListener: CustomRecurrenceDialogListener? = null
    /**
     * Working copy shared by the date picker callback and the OK handler; when no recurrence is
     * passed, its null fields open as spinner position 0, interval "0" and the never option.
     */
    private var currentRecurrence = Recurrence(null, null, null, null)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CustomRecurrenceDialogListener) {
            customRecurrenceDialogListener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only frequency, interval and endDate are copied into the object already held; it is not
        // replaced.
        arguments?.getParcelable<Recurrence>(EXTRA_RECURRENCE)?.let {
            currentRecurrence.frequency = it.frequency
            currentRecurrence.interval = it.interval
            currentRecurrence.endDate = it.endDate
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view =
            View.inflate(requireContext(), R.layout.jobs_lib_personalized_recurrence_dialog, null)
        val spinner = view.findViewById<Spinner>(R.id.recurrence_dialog_frequency)
        val editText = view.findViewById<EditText>(R.id.recurrence_dialog_interval)
        val textViewDate = view.findViewById<TextView>(R.id.recurrence_dialog_end_date)
        val radioGroup = view.findViewById<RadioGroup>(R.id.recurrence_dialog_radio_group)

        // Frequency codes 3 and 4 map to spinner positions 1 and 2, anything else to 0
        spinner.setSelection(
            when (currentRecurrence.frequency) {
                3 -> 1
                4 -> 2
                else -> 0
            }
        )

        // A null or non-positive interval is shown as "0", so an interval of -2 opens as "0".
        if (currentRecurrence.interval != null) {
            if (currentRecurrence.interval!! > 0) {
                editText.setText(currentRecurrence.interval.toString())
            } else {
                editText.setText("0")
            }
        } else {
            editText.setText("0")
        }

        if (currentRecurrence.endDate != null) {
            radioGroup.check(R.id.recurrence_dialog_radio_date)
            textViewDate.isEnabled = true
            textViewDate.text = currentRecurrence.endDate?.toString(DATE_FORMAT)
        } else {
            radioGroup.check(R.id.recurrence_dialog_radio_never)
            textViewDate.isEnabled = false
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .setPositiveButton(R.string.ok) { _, _ ->

                val interval = editText.text.toString().toIntOrNull() ?: return@setPositiveButton
                // Inverse of the mapping used to fill the spinner: position 0 gives code 2, so a
                // stored code of 1 or null comes back as 2.
                val frequency = when (spinner.selectedItemPosition) {
                    0 -> 2
                    1 -> 3
                    else -> 4
                }
                // With the date option checked, this is whatever currentRecurrence holds,
                // including a date just picked.
                val endDate = when (radioGroup.checkedRadioButtonId) {
                    R.id.recurrence_dialog_radio_never -> null
                    else -> currentRecurrence.endDate
                }

                customRecurrenceDialogListener?.onCustomRecurrenceSelected(
                    frequency,
                    interval,
                    endDate
                )
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .create()


        var currentDate = currentRecurrence.endDate ?: LocalDateTime.now()

        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.recurrence_dialog_radio_never -> {
                    textViewDate.isEnabled = false
                    positiveEnabled(dialog, true)
                }

                R.id.recurrence_dialog_radio_date -> {
                    // With no end date stored, OK stays disabled until the picker callback sets
                    // one and re-enables it.
                    if (currentRecurrence.endDate == null) {
                        positiveEnabled(dialog, false)
                    }
                    textViewDate.isEnabled = true
                }
            }
        }

        // Joda months run 1 to 12 while DatePicker months run 0 to 11, so a date in March opens
        // the picker at month 2.
        textViewDate.setOnClickListener {

            (DatePickerDialog(
                requireContext(), { _, year, monthOfYear, dayOfMonth ->

                    currentRecurrence.endDate = LocalDateTime
                        .fromCalendarFields(Calendar.getInstance().apply {
                            set(year, monthOfYear, dayOfMonth, 0, 0)
                        })

                    // The stored value is the picked day at hour 0 and minute 0; Calendar.set only
                    // touches year through minute, so seconds and milliseconds keep the current
                    // time's values.
                    textViewDate.text = currentRecurrence.endDate?.toString(DATE_FORMAT)
                    positiveEnabled(dialog, true)
                },
                currentDate.year,
                currentDate.monthOfYear - 1,
                currentDate.dayOfMonth
            ) as DatePickerDialog).apply {
                // The minimum is the present moment, so no earlier day can be picked.
                datePicker.minDate = Date().time
            }.show()

        }
        return dialog
    }

    private fun positiveEnabled(dialog: AlertDialog, enabled: Boolean) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = enabled
    }

    companion object {
        private const val EXTRA_RECURRENCE = "extra_recurrence"
        private const val DATE_FORMAT = "MMMM dd, yyyy"

        /**
         * A null recurrence is allowed; the dialog then opens with its defaults.
         */
        fun show(fragmentManager: FragmentManager, recurrence: Recurrence?) {
            val dialog = CustomRecurrenceDialog()
            val bundle = Bundle().apply {
                putParcelable(EXTRA_RECURRENCE, recurrence)
            }
            dialog.arguments = bundle
            dialog.show(fragmentManager, "custom_recurrence_dialog")
        }

    }

    interface CustomRecurrenceDialogListener {
        /**
         * frequency is 2, 3 or 4 from the spinner position, and endDate is null when the never
         * option is checked.
         */
        fun onCustomRecurrenceSelected(frequency: Int, interval: Int, endDate: LocalDateTime?)
    }
}
