/*
 * Collects a POI's name, contact, group and pictures in the activity-scoped
 * CreateOrEditPoiViewModel, which holds all state, so values outlive this fragment's views.
 * onViewCreated copies that state into the views, and the pickers write their results back through
 * onActivityResult. The group is taken from the launching intent, else looked up by the stored
 * group ids. save copies the fields back and checks them. It then awaits storePoiAsync and either
 * returns the POI and its group to the activity's caller or shows why it was not stored.
 */
package info.obvobex.lib.pois.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.R
import info.obvobex.lib.pois.getActivityViewModel
import info.obvobex.lib.pois.models.ContactInfo
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.models.PoiImage

import kotlinx.coroutines.launch

/**
 * Second step of creating or editing a POI, over the map of [CreateOrEditPoiActivity]: name,
 * contact, group and pictures, then the POI is stored and the activity finishes with it.
 */
class SavePoiFragment : Fragment() {

    /**
     * Set in onViewCreated; every handler assumes it is set, so none may run before the view
     * exists.
     */
    private lateinit var viewModel: CreateOrEditPoiViewModel
    /**
     * Created with the fragment, so it outlives view recreation; setData reloads it each time the
     * view is built.
     */
    private val imagesAdapter = PoiImagesAdapter()

    /**
     * Adds this step into the activity's container; back returns to the map.
     */
    fun show(manager: FragmentManager, containerId: Int, tag: String) {
        // add keeps the map underneath, and addToBackStack lets back remove only this step.
        manager.beginTransaction()
            .add(containerId, this, tag)
            .addToBackStack(tag)
            .commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.poislib_save_poi_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Activity-scoped, so it is the same instance the map step filled.
        viewModel = getActivityViewModel<CreateOrEditPoiViewModel>(requireActivity())
        view.findViewById<EditText>(R.id.edtPoiName).setText(viewModel.name)
        view.findViewById<EditText>(R.id.edtPoiContact).setText(viewModel.contact)
        view.findViewById<ImageButton>(R.id.btnPickContact).setOnClickListener { pickContact() }
        view.findViewById<TextView>(R.id.txtPoiGroup).setOnClickListener { pickGroup() }
        view.findViewById<Button>(R.id.btnAddPoiImage).setOnClickListener { pickImage() }
        view.findViewById<Button>(R.id.btnSavePoi).setOnClickListener { save() }

        // Keeps viewModel.images, which save stores, in step when a picture is deleted in the
        // list.
        imagesAdapter.imageRemovedListener = { viewModel.images.remove(it) }
        imagesAdapter.setData(viewModel.images)
        with(view.findViewById<RecyclerView>(R.id.recyclerPoiImages)) {
            // Pictures scroll sideways in a single row.
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = imagesAdapter
        }
        loadGroup()
    }

    /**
     * The group given to the activity, else the one of the POI being edited.
     */
    private fun loadGroup() {
        // The intent's group fills only an empty slot, so a group already in the view model wins
        // after recreation.
        if (viewModel.poiGroup == null) {
            requireActivity().intent.getParcelableExtra<PoiGroup>(CreateOrEditPoiActivity.EXTRA_POI_GROUP)?.let {
                setGroup(it)
            }
        }
        // The stored ids are used only when no group came from the view model or the intent and
        // one id is positive; 0 or less means no group.
        if (viewModel.poiGroup == null && (viewModel.localGroupId > 0 || viewModel.groupId > 0)) {
            val module = requireActivity().application as PoisModule
            // Runs in the view lifecycle scope, so it is cancelled if the view is destroyed first;
            // setGroup updates the label when the group arrives.
            viewLifecycleOwner.lifecycleScope.launch {
                module.poiGroupRepository.getPoiGroup(viewModel.localGroupId, viewModel.groupId)?.let { setGroup(it) }
            }
        }
        // Shows the current label at once; the lookup above may replace it later.
        showGroup()
    }

    private fun setGroup(group: PoiGroup) {
        viewModel.poiGroup = group
        // hasGroup is set together with the group for every source: intent, lookup or picker.
        viewModel.hasGroup = true
        showGroup()
    }

    private fun showGroup() {
        // After the view is gone, view is null and nothing changes; with no group the label asks
        // to select one.
        view?.findViewById<TextView>(R.id.txtPoiGroup)?.text =
            viewModel.poiGroup?.name ?: getString(R.string.poislib_select_group)
    }

    private fun pickContact() {
        // Without contact access it asks first; onRequestPermissionsResult calls this again once
        // access is granted, so the picker opens without a second tap.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) {
            @Suppress("DEPRECATION")
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), CreateOrEditPoiActivity.REQUEST_READ_CONTACTS)
            return
        }
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
            CreateOrEditPoiActivity.PICK_CONTACT_REQUEST)
    }

    private fun pickGroup() {
        val intent = Intent(requireContext(), SearchPoiGroupActivity::class.java)
        // The current group is passed so the picker can show it as chosen.
        viewModel.poiGroup?.let { intent.putExtra(SearchPoiGroupActivity.EXTRA_POI_GROUP, it) }
        @Suppress("DEPRECATION")
        startActivityForResult(intent, CreateOrEditPoiActivity.REQUEST_POI_GROUP)
    }

    private fun pickImage() {
        // Any image type; only the returned URI is kept, as text.
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial, or an empty result when the dialog is dismissed, is not equal to granted, so
        // nothing happens.
        if (requestCode == CreateOrEditPoiActivity.REQUEST_READ_CONTACTS &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            pickContact()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a missing intent is ignored for all three requests.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            CreateOrEditPoiActivity.PICK_CONTACT_REQUEST -> {
                val info = ContactInfo.getContactInfo(requireContext(), data)
                // Name and phones are joined by one space and trimmed at the ends, so empty phones
                // leave no trailing space.
                val contact = "${info.name} ${info.phones}".trim()
                // Written to both the view model and the field so they agree until save reads the
                // field again.
                viewModel.contact = contact
                view?.findViewById<EditText>(R.id.edtPoiContact)?.setText(contact)
            }
            CreateOrEditPoiActivity.REQUEST_POI_GROUP ->
                data.getParcelableExtra<PoiGroup>(SearchPoiGroupActivity.EXTRA_POI_GROUP)?.let { setGroup(it) }
            PICK_IMAGE_REQUEST -> data.data?.let {
                // Each pick appends a new picture, so the same URI picked twice gives two entries.
                viewModel.images.add(PoiImage(uri = it.toString()))
                // The whole list is handed to the adapter again after each add.
                imagesAdapter.setData(viewModel.images)
            }
        }
    }

    /**
     * Refuses a POI without a name, or without a group when one is needed; else stores it.
     */
    private fun save() {
        val view = requireView()
        val nameView = view.findViewById<EditText>(R.id.edtPoiName)
        // Trimmed before the empty check, so a name of only spaces counts as empty and is stored
        // trimmed.
        viewModel.name = nameView.text.toString().trim()
        // The contact is stored untrimmed.
        viewModel.contact = view.findViewById<EditText>(R.id.edtPoiContact).text.toString()
        if (viewModel.name.isEmpty()) {
            nameView.error = getString(R.string.write_a_name)
            return
        }
        // needsGroup decides whether a group is required; the name check runs first, so only one
        // error shows at a time.
        if (viewModel.needsGroup && viewModel.poiGroup == null) {
            Toast.makeText(requireContext(), R.string.poislib_group_required, Toast.LENGTH_LONG).show()
            return
        }
        val progress = view.findViewById<ProgressBar>(R.id.savePoiProgress)
        val saveButton = view.findViewById<Button>(R.id.btnSavePoi)
        progress.visibility = View.VISIBLE
        // Disabled while storing so a second tap can't start a second store.
        saveButton.isEnabled = false
        // Runs in the view lifecycle scope; if the view is destroyed meanwhile, this coroutine is
        // cancelled and the activity gets no result from it.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = viewModel.storePoiAsync().await()
            // Progress and button are restored for every outcome, so a refused store can be
            // retried.
            progress.visibility = View.GONE
            saveButton.isEnabled = true
            when (result) {
                is StorePoiResult.Success -> {
                    val activity = requireActivity()
                    // The activity's caller receives both the stored POI and its group.
                    activity.setResult(Activity.RESULT_OK, Intent()
                        .putExtra(CreateOrEditPoiActivity.EXTRA_POI, result.poi)
                        .putExtra(CreateOrEditPoiActivity.EXTRA_POI_GROUP, result.poiGroup))
                    activity.finish()
                }
                // Duplicate and Error keep the user on this step with their input intact.
                StorePoiResult.Duplicate ->
                    Toast.makeText(requireContext(), R.string.poislib_duplicated_poi, Toast.LENGTH_LONG).show()
                StorePoiResult.Error ->
                    Toast.makeText(requireContext(), R.string.poislib_poi_not_saved, Toast.LENGTH_LONG).show()
            }
        }
    }

    private companion object {
        /**
         * Request code for the image picker, used only in this fragment; the other codes come from
         * CreateOrEditPoiActivity.
         */
        const val PICK_IMAGE_REQUEST = 5
    }
}
