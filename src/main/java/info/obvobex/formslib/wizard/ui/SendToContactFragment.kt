/*
 * Fills a form page's text input with a contact detail that the user picks from a bottom sheet.
 * The add button opens a sheet offering four sources: the system contact picker for email, the
 * picker for phone, an optional external phone taken from the arguments, and an optional list of
 * job contacts. The job-contact list opens in a second, full-height sheet that can be searched.
 * Picker results come back through onActivityResult, keyed by request code, and getContactInfo
 * reads the chosen column from the returned content URI. Every source replaces the input's text
 * rather than appending to it.
 */
package info.obvobex.formslib.wizard.ui

import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import info.obvobex.formslib.R
import info.obvobex.formslib.models.ExternalJobContact
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.QuestionDef

class SendToContactFragment : TextFragment() {

  companion object {
    private const val ARG_EXTERNAL_PHONE = "external_phone"
    private const val ARG_EXTERNAL_JOB_CONTACTS = "external_job_contacts"
    /**
     * The two request codes must differ, because onActivityResult uses them alone to tell an email
     * pick from a phone pick.
     */
    private const val REQUEST_PICK_CONTACT_EMAIL: Int = 1
    private const val REQUEST_PICK_CONTACT_PHONE: Int = 2

    /**
     * Stores only a "key" string and the optional phone. No job-contact list is stored, so the
     * jobs option in the sheet stays hidden.
     */
    fun create(key: String, externalPhone: ExternalPhone?): SendToContactFragment {
      return SendToContactFragment().apply {
        arguments = Bundle().apply {
          putString("key", key)
          putParcelable(ARG_EXTERNAL_PHONE, externalPhone)
        }
      }
    }

    /**
     * A null or empty externalJobContactList keeps the jobs option hidden, because showBottomSheet
     * checks isNullOrEmpty.
     */
    fun create(
        questionDef: QuestionDef,
        externalPhone: ExternalPhone?,
        externalJobContactList: ArrayList<ExternalJobContact>?
    ): SendToContactFragment {
      return SendToContactFragment().apply {
        arguments = Bundle().apply {
          putParcelable("question", questionDef)
          putParcelable(ARG_EXTERNAL_PHONE, externalPhone)
          putParcelableArrayList(ARG_EXTERNAL_JOB_CONTACTS, externalJobContactList)
        }
      }
    }
  }

  override fun getItemViewId(): Int {
    return R.layout.fragment_page_send_to_contact
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Each tap builds a new dialog, so the options shown always reflect the current arguments.
    requireView().findViewById<ImageButton>(R.id.send_to_contact_add_button).setOnClickListener {
      showBottomSheet()
    }
  }

  private fun showBottomSheet() {
    val bottomSheetDialog = BottomSheetDialog(requireContext(), R.style.Lib_Forms_BottomSheetDialogTheme)
    val bottomSheetView = View.inflate(requireContext(), R.layout.send_to_contact_bottom_sheet, null)
    // Handle click on "Select contact from email" option
    bottomSheetView.findViewById<LinearLayout>(R.id.send_to_contact_bottom_sheet_email_option).setOnClickListener {
      pickContactEmail()
      bottomSheetDialog.dismiss()
    }

    // Handle click on "Select contact from phone" option
    bottomSheetView.findViewById<LinearLayout>(R.id.send_to_contact_bottom_sheet_phone_option).setOnClickListener {
      pickContactPhone()
      bottomSheetDialog.dismiss()
    }

    // Handle external phone option if available
    val externalPhone = arguments?.getParcelable<ExternalPhone>(ARG_EXTERNAL_PHONE)
    if (externalPhone != null) {
      bottomSheetView.findViewById<TextView>(R.id.send_to_contact_bottom_sheet_extra_option_label).text =
          externalPhone.label
      bottomSheetView.findViewById<LinearLayout>(R.id.send_to_contact_bottom_sheet_extra_option).apply {
        visibility = View.VISIBLE
        setOnClickListener {
          requireView().findViewById<EditText>(R.id.edtInput).setText(externalPhone.phone)
          bottomSheetDialog.dismiss()
        }
      }

    }

    // Handle jobs contacts options if available
    val externalJobContactList = arguments?.getParcelableArrayList<ExternalJobContact>(ARG_EXTERNAL_JOB_CONTACTS)
    // The list is read once here and passed by reference to the jobs sheet, which shows it in a
    // RecyclerView.
    if (!externalJobContactList.isNullOrEmpty()) {
      bottomSheetView.findViewById<LinearLayout>(R.id.send_to_contact_bottom_sheet_jobs_contacts).apply {
        visibility = View.VISIBLE
        setOnClickListener {
          showJobsBottomSheet(externalJobContactList)
          bottomSheetDialog.dismiss()
        }
      }
    }

    bottomSheetDialog.setContentView(bottomSheetView)
    bottomSheetDialog.show()
  }

  private fun showJobsBottomSheet(jobContactList: ArrayList<ExternalJobContact>) {
    val bottomSheetView = View.inflate(requireContext(), R.layout.select_job_contact_list, null)
    val bottomSheetDialog: BottomSheetDialog =
        BottomSheetDialog(requireContext(), R.style.Lib_Forms_BottomSheetDialogTheme)
    val selectJobContactContainer: LinearLayout =
        bottomSheetView.findViewById(R.id.select_job_contact_container)
    // Set the minimum height to the screen height so the BottomSheetDialog fills the whole screen.
    selectJobContactContainer.minimumHeight =
        requireContext().resources.displayMetrics.heightPixels
    val toolbar: Toolbar =
        bottomSheetView.findViewById(R.id.toolbar)
    val recyclerView: RecyclerView = bottomSheetView.findViewById(R.id.recyclerView)

    toolbar.setNavigationOnClickListener {
      bottomSheetDialog.dismiss()
    }
    // Closes the list sheet and then overwrites the input with the contact's contactInfoStr text.
    val jobContactSelectLambda: (ExternalJobContact) -> Unit = { jobContact ->
      bottomSheetDialog.dismiss()
      requireView().findViewById<EditText>(R.id.edtInput).setText(jobContact.contactInfoStr())
    }

    // Set up RecyclerView with adapter
    val adapter = JobContactListAdapter(
        requireContext(), jobContactList, jobContactSelectLambda
    )
    recyclerView.adapter = adapter

    // Handle search functionality
    val menu = toolbar.menu
    val menuItem: MenuItem = menu.findItem(R.id.action_search)
    // This cast requires the action_search menu item to use a SearchView as its action view. Any
    // other view throws a ClassCastException when the sheet opens.
    val searchView = menuItem.actionView as SearchView
    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
      override fun onQueryTextSubmit(query: String?): Boolean {
        return false // Do nothing
      }

      // A null or blank query, such as "   ", is sent to the adapter as "" rather than as the
      // whitespace. Any other text is passed through unchanged, spaces included.
      override fun onQueryTextChange(newText: String?): Boolean {
        // Filter the adapter's data based on the search query
        if (!newText.isNullOrBlank()) {
          (recyclerView.adapter as JobContactListAdapter).filter(newText)
        } else {
          (recyclerView.adapter as JobContactListAdapter).filter("")
        }
        // Returning true marks the text change as handled by this listener.
        return true
      }
    })

    bottomSheetDialog.setContentView(bottomSheetView)
    // Setting the expanded state makes the sheet open at full height instead of stopping at the
    // peek height. The container's minimumHeight above then fills the screen.
    bottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
    bottomSheetDialog.show()
  }

  private fun pickContactEmail() {
    val intent = Intent(Intent.ACTION_PICK).apply {
      type = ContactsContract.CommonDataKinds.Email.CONTENT_TYPE
    }

    // Verify that there is at least one activity that can handle the intent
    if (intent.resolveActivity(requireContext().packageManager) != null) {
      // The result comes back in onActivityResult with REQUEST_PICK_CONTACT_EMAIL.
      startActivityForResult(intent, REQUEST_PICK_CONTACT_EMAIL)
    }
  }

  private fun pickContactPhone() {
    val intent = Intent(Intent.ACTION_PICK).apply {
      type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
    }

    // Verify that there is at least one activity that can handle the intent
    if (intent.resolveActivity(requireContext().packageManager) != null) {
      startActivityForResult(intent, REQUEST_PICK_CONTACT_PHONE)
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // A cancelled pick, a missing intent or an unknown request code leaves the input as it is.
    when (requestCode) {
      REQUEST_PICK_CONTACT_EMAIL -> {
        if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
          // Pick email
          val contactEmail = getContactInfo(data.data, ContactsContract.CommonDataKinds.Email.DATA)
          requireView().findViewById<EditText>(R.id.edtInput).setText(contactEmail)
        }
      }

      REQUEST_PICK_CONTACT_PHONE -> {
        if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
          // Pick phone
          val contactPhone = getContactInfo(data.data, ContactsContract.CommonDataKinds.Phone.DATA)
              .replace("[^+0-9]".toRegex(), "")
          requireView().findViewById<EditText>(R.id.edtInput).setText(contactPhone)
        }
      }
    }
  }

  override fun setInputType() {
    val textView = requireView().findViewById<EditText>(R.id.edtInput)
    // A plain text class suits both email addresses and phone numbers, since either can end up in
    // this field.
    textView.inputType = InputType.TYPE_CLASS_TEXT
  }

  /**
   * Returns "" when the URI is null, when the query gives no cursor, or when the row has no column
   * with the given name. Otherwise it returns the value from the first row of the queried URI.
   */
  private fun getContactInfo(data: Uri?, type: String): String {
    var contactInfo = ""
    if (data != null) {
      val contentResolver: ContentResolver = requireContext().contentResolver
      // A null projection asks for every column of the picked data row, and getColumnIndex then
      // looks up the wanted one by name.
      val cursor: Cursor? = contentResolver.query(data, null, null, null, null)
      cursor?.apply {
        moveToFirst()
        getColumnIndex(type).apply {
          if (this >= 0) {
            contactInfo = getString(this)
          }
        }
      }
      // The cursor is closed only after its value has been copied into contactInfo.
      cursor?.close()
    }

    return contactInfo
  }

  /**
   * This override only calls super and adds no cleanup of its own.
   */
  override fun onDestroyView() {
    super.onDestroyView()
  }
}
