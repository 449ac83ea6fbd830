/*
 * Bottom sheet that shows a phone number and lets the user choose to call it or message it on
 * WhatsApp. newInstance stores the number in the arguments, onCreateView takes the host as
 * listener and reads the number back, and onViewCreated shows it and wires both rows. Each row
 * dismisses the sheet before passing the fragment's dialog and the number to the listener.
 */
package info.obvobex.lib.jobs.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import info.obvobex.lib.jobs.R
import info.obvobex.lib.log.LogModule

import kotlin.jvm.JvmStatic

class JobsContactBottomSheet : BottomSheetDialogFragment() {

    /**
     * Null when the host doesn't implement the interface, in which case taps only dismiss the
     * sheet.
     */
    private var jobContactClickListener: JobContactClickListener? = null
    /**
     * Assigned in onCreateView, which runs before onViewCreated reads it.
     */
    private lateinit var phoneNumber: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.JobsBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val activity = requireContext()
        // The listener is looked up each time the view is created rather than in onAttach; the
        // warning is logged only when the host is also a LogModule.
        if (activity is JobContactClickListener) {
            jobContactClickListener = activity
        } else {
            (activity as? LogModule)?.logger?.w(JobContactClickListener::class.java.simpleName + " needs to be implemented by parent activity")
        }
        // A missing argument gives an empty number instead of a failure.
        phoneNumber = arguments?.getString(EXTRA_PHONE, "") ?: ""
        return inflater.inflate(R.layout.jobs_lib_contact_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textViewPhone: TextView = requireView().findViewById(R.id.jobs_lib_phone_text)
        textViewPhone.text = getString(R.string.jobs_lib_call_phone_number, phoneNumber)
        view.findViewById<LinearLayout>(R.id.call_layout).setOnClickListener {
            this.dismiss()
            jobContactClickListener?.onCallOptionSelected(dialog, phoneNumber)

        }
        view.findViewById<LinearLayout>(R.id.whatsapp_layout).setOnClickListener {
            this.dismiss()
            jobContactClickListener?.onWhatsAppOptionSelected(dialog, phoneNumber)
        }
    }

    interface JobContactClickListener {
        fun onCallOptionSelected(dialog: Dialog?, phoneNumber: String)
        fun onWhatsAppOptionSelected(dialog: Dialog?, phoneNumber: String)
    }

    companion object {

        private const val EXTRA_PHONE = "extra_phone"

        @JvmStatic
        fun newInstance(phone: String): JobsContactBottomSheet {
            return JobsContactBottomSheet().also {
                it.arguments = Bundle().apply {
                    putString(EXTRA_PHONE, phone)
                }
            }
        }
    }
}
