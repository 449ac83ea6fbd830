/*
 * Shows a single-choice dialog for picking how a job repeats, pre-selecting the entry that matches
 * the recurrence passed in through the fragment arguments by show. onCreate reads that recurrence,
 * and onCreateDialog builds the item list from it. A custom recurrence gets its own text inserted
 * as the first item. Choices are reported to the host Activity through RecurrenceDialogListener,
 * which onAttach picks up only if the host implements it.
 */
package info.obvobex.lib.jobs.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.getRecurrenceText
import info.obvobex.lib.jobs.models.Recurrence

class RecurrenceDialog : DialogFragment() {
    private var recurrenceDialogListener: RecurrenceDialogListener? = null
    private var currentRecurrence: Recurrence? = null

    /**
     * If the host context does not implement the listener, the field stays null and every callback
     * below is skipped.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is RecurrenceDialogListener) {
            recurrenceDialogListener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The recurrence stored by show is read back here, so it may be null when the dialog was
        // opened without one.
        currentRecurrence = arguments?.getParcelable(EXTRA_CURRENT_RECURRENCE)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // todo use sealed class in the future so that it is easy to check
        val defaults = mapOf(
            getString(R.string.weekdays) to 5,
            getString(R.string.weekly) to 3,
            getString(R.string.monthly) to 4
        )
        // Index 0 is "do not repeat", the last index is "personalized", and the three defaults sit
        // between them in the same order as the map.
        var currentItems = mutableListOf(getString(R.string.do_not_repeat), getString(R.string.weekdays), getString(R.string.weekly), getString(R.string.monthly), getString(R.string.personalized))
        var selectedItem = 0
        var removeRecurrenceItem = 0

        currentRecurrence?.run {
            // todo disable positive button until something has been selected
            if(isPredefined()) {
                // The frequency is looked up in the map's values, and the index is shifted by one
                // past "do not repeat"; for example, frequency 3 is found at index 1, giving
                // selectedItem 2, the weekly label.
                defaults.values.indexOfFirst { it == frequency }.takeIf { it >= 0 }?.let {
                    selectedItem = it + 1
                }
            } else {
                // Inserting the custom text at position 0 pushes "do not repeat" to index 1, so
                // that index now means remove.
                removeRecurrenceItem = 1
                val recText = this.getRecurrenceText(requireContext())!!
                currentItems.add(0, recText)
                selectedItem = 0
            }
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.repeat)
            .setSingleChoiceItems(currentItems.toTypedArray(), selectedItem) { dialog, item ->
                if(item == currentItems.size-1) {
                    // Choosing the last item acts at once, without waiting for OK.
                    dialog.dismiss()
                    recurrenceDialogListener?.onCustomRecurrenceSelected()
                }
                // todo add current recurrence
            }
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                val currentItem = (dialog as AlertDialog).listView.checkedItemPosition
                // The checks run in order: last item, then the remove index, then the kept custom
                // entry at 0, then a lookup of the default frequency by label. Without a current
                // recurrence, the remove index is 0.
                if(currentItem == currentItems.size - 1) {
                    dialog.dismiss()
                    recurrenceDialogListener?.onCustomRecurrenceSelected()
                } else if(currentItem == removeRecurrenceItem) {
                    recurrenceDialogListener?.onRemoveRecurrence()
                } else if(currentItem == 0 && currentRecurrence != null && !currentRecurrence!!.isPredefined()) {
                    // selecting current recurrence
                    dialog.dismiss()
                }
                else {
                    val frequency = defaults[currentItems[currentItem]]
                    if (frequency == null) dialog.dismiss()
                    recurrenceDialogListener?.onDefaultRecurrenceSelected(frequency!!)
                }

                dialog.dismiss()
            }
            .create()

        return dialog
    }

    interface RecurrenceDialogListener {
        fun onCustomRecurrenceSelected()
        fun onRemoveRecurrence()
        fun onDefaultRecurrenceSelected(frequency: Int)
    }

    companion object {
        private const val EXTRA_CURRENT_RECURRENCE = "extra_current_recurrence"
        /**
         * The recurrence, possibly null, goes into arguments so it is still there when the
         * fragment is recreated.
         */
        fun show(fragmentManager: FragmentManager, recurrence: Recurrence?) = RecurrenceDialog().apply {
            val bundle = Bundle()
            bundle.putParcelable(EXTRA_CURRENT_RECURRENCE, recurrence)
            arguments = bundle
        }.show(fragmentManager, "recurrence_dialog")
    }
}
