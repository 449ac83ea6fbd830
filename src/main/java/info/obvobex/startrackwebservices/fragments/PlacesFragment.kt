/*
 * Manages places and POI groups in one tab. The same area shows either the group list or search
 * results, switched by showGroups and showPlaces. Place searches, moves and deletions, and group
 * creation, rename, recolour and deletion, each call the server on the IO dispatcher inside the
 * view's lifecycle scope. The app object's geofenceGroups list is the shared group state: loads
 * and changes replace it and then feed the adapter. Each change shows progressDialog first and
 * dismisses it when its coroutine ends.
 */
package info.obvobex.startrackwebservices.fragments

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.SearchView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText

import info.obvobex.startrackwebservices.CreateReferencePointActivity
import info.obvobex.startrackwebservices.PlaceProfileActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.adapters.ColorPickerAdapter
import info.obvobex.startrackwebservices.adapters.PlacesListAdapter
import info.obvobex.startrackwebservices.adapters.PoiGroupsAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.GeofenceGroup
import info.obvobex.startrackwebservices.models.PlaceModel

import kotlinx.android.synthetic.main.fragment_places.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Places tab: searches the places, lists the POI groups (tap: the group's places; more: rename,
 * recolour, delete), creates groups and starts a new place.
 */
class PlacesFragment : Fragment(), PlacesListAdapter.PlaceClickListener,
    PoiGroupsAdapter.PoiGroupClickedListener, PoiGroupsAdapter.PoiGroupMoreListener {

    /**
     * Shown while a change is sent; whoever gets the answer dismisses it.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * Both adapters belong to the fragment rather than the view, so their data survives a
     * recreated view.
     */
    private val placesAdapter = PlacesListAdapter(false, this)
    private val groupsAdapter = PoiGroupsAdapter(true, this, this)

    /**
     * requireContext throws once the fragment is detached, so coroutines copy this value into a
     * local before launching.
     */
    private val app: StartrackApp
        get() = requireContext().applicationContext as StartrackApp

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_places, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        placesListView.adapter = placesAdapter
        groupsListView.adapter = groupsAdapter

        val preferences = app.preferences
        // With no stored preferences, group editing is off.
        val groupsPermission = preferences?.poiGroupsPermission ?: false
        groupsAdapter.setGroupsPermission(groupsPermission)
        // The cached groups show at once; onResume fetches fresh ones.
        groupsAdapter.setData(app.geofenceGroups)
        btnAddGroup.visibility = if (groupsPermission) View.VISIBLE else View.GONE
        btnAddGroup.setOnClickListener { showCreateGroupDialog() }
        // Only an explicit true permission shows the add-place button.
        fabAddPlace.visibility = if (preferences?.createPoisPermission == true) View.VISIBLE else View.GONE
        fabAddPlace.setOnClickListener {
            startActivityForResult(Intent(requireContext(), CreateReferencePointActivity::class.java), REQUEST_NEW_PLACE)
        }

        placesSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // A null query searches with an empty hint.
                searchPlaces(query ?: "")
                placesSearchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // A cleared search goes back to the groups; other typing filters the results shown.
                if (newText.isNullOrBlank()) showGroups() else placesAdapter.filter(newText)
                return true
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Groups and their counts change from the other screens too.
        loadGroups()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After a place is created, the current search is rerun so the new place can appear; with
        // no search text nothing reloads.
        if (requestCode == REQUEST_NEW_PLACE && resultCode == android.app.Activity.RESULT_OK) {
            val query = placesSearchView?.query?.toString()
            if (!query.isNullOrBlank()) searchPlaces(query)
        }
    }

    override fun onDestroyView() {
        // Dismissed with the view so that no dialog outlives it.
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroyView()
    }

    private fun showProgress(message: Int) {
        // Replaces any progress dialog still open, so only one is tracked.
        progressDialog?.dismiss()
        progressDialog = ProgressDialog.show(requireContext(), null, getString(message), true)
    }

    private fun toast(message: Int) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }

    private fun showGroups() {
        placesListView.visibility = View.GONE
        noPlacesMessage.visibility = View.GONE
        groupsHeader.visibility = View.VISIBLE
        groupsListView.visibility = View.VISIBLE
    }

    private fun showPlaces(empty: Boolean) {
        groupsHeader.visibility = View.GONE
        groupsListView.visibility = View.GONE
        placesListView.visibility = View.VISIBLE
        noPlacesMessage.visibility = if (empty) View.VISIBLE else View.GONE
    }

    private fun searchPlaces(hint: String) {
        // The spinner shows during the search and hides whether the search succeeds or fails.
        placesProgress.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            val places = try {
                withContext(Dispatchers.IO) { getPoiListResult(this@PlacesFragment, hint) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the view stops the coroutine instead of
                // being reported; any other exception counts as a failed load.
                throw e
            } catch (e: Exception) {
                null
            }
            placesProgress.visibility = View.GONE
            if (places == null) {
                toast(R.string.error_loading_places)
                return@launch
            }
            placesAdapter.setReferencePointArray(places)
            // Emptiness is judged from the adapter after it takes the results, so a search with no
            // matches shows the no-places message.
            showPlaces(placesAdapter.itemCount == 0)
        }
    }

    private fun loadGroups() {
        // Read while attached; the coroutine uses this copy.
        val app = app
        viewLifecycleOwner.lifecycleScope.launch {
            val groups = try {
                withContext(Dispatchers.IO) { getPoiGroupsResult(app) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (groups == null) {
                toast(R.string.error_loading_groups)
                return@launch
            }
            // The fetched groups become the app-wide list before the adapter shows them.
            app.geofenceGroups = groups
            groupsAdapter.setData(groups)
        }
    }

    /**
     * Puts the groups in name order, as the app keeps them, and shows them.
     */
    private fun setGroups(groups: List<GeofenceGroup>) {
        // Sorting a copy leaves the passed list untouched, including when that list is
        // app.geofenceGroups itself.
        val sorted = ArrayList(groups)
        sorted.sortWith(PlacesFragmentDeletePoiGroupComparator())
        app.geofenceGroups = sorted
        groupsAdapter.setData(sorted)
    }

    override fun onPlaceClicked(place: PlaceModel) {
        // The cast selects the Parcelable overload of putExtra.
        startActivity(Intent(requireContext(), PlaceProfileActivity::class.java).putExtra("place", place as android.os.Parcelable))
    }

    override fun onPlaceLongClicked(place: PlaceModel) {
        val items = arrayOf(getString(R.string.move_to_group), getString(R.string.delete_place))
        // Item 0 moves the place to a group; item 1 deletes it.
        AlertDialog.Builder(requireContext())
            .setTitle(place.name)
            .setItems(items) { _, which ->
                if (which == 0) showMovePlaceDialog(place) else confirmDeletePlace(place)
            }
            .show()
    }

    private fun showMovePlaceDialog(place: PlaceModel) {
        val list = RecyclerView(requireContext())
        list.layoutManager = LinearLayoutManager(requireContext())
        val listDialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.select_geofence_group)
            .setView(list)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // A separate adapter over the same cached groups, with the dialog and the place passed to
        // its listener.
        val adapter = PoiGroupsAdapter(false, PlacesFragmentOnPlaceLongClickedAdapter(this, listDialog, place))
        adapter.setGroupsPermission(true)
        adapter.setData(app.geofenceGroups)
        list.adapter = adapter
        listDialog.show()
    }

    /**
     * Moves the place to the group with id [groupID].
     */
    fun editPlace(place: PlaceModel, groupID: Long) {
        // On success the place's group id is changed locally, the list is redrawn and the groups
        // are reloaded so their counts follow; on failure nothing local changes.
        showProgress(R.string.saving_place)
        viewLifecycleOwner.lifecycleScope.launch {
            val done = try {
                withContext(Dispatchers.IO) { editPlaceResult(this@PlacesFragment, place, groupID) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            // Dismissed before the outcome is handled, on success and failure alike.
            progressDialog?.dismiss()
            if (done) {
                place.groupID = groupID
                placesAdapter.notifyDataSetChanged()
                loadGroups()
            } else {
                toast(R.string.error_editing_place)
            }
        }
    }

    private fun confirmDeletePlace(place: PlaceModel) {
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.delete_place_message, place.name))
            .setPositiveButton(R.string.delete_place) { _, _ -> deletePlace(place) }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    private fun deletePlace(place: PlaceModel) {
        showProgress(R.string.saving_place)
        viewLifecycleOwner.lifecycleScope.launch {
            val done = try {
                withContext(Dispatchers.IO) { deletePlaceResult(this@PlacesFragment, place) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            progressDialog?.dismiss()
            if (done) {
                // The place is removed locally only after the server call reports success.
                placesAdapter.remove(place)
                loadGroups()
            } else {
                toast(R.string.error_deleting_place)
            }
        }
    }

    override fun onGroupClicked(poiGroup: GeofenceGroup) {
        PoiListOfPoiGroupDialog.newInstance(poiGroup).show(childFragmentManager, "poi_list_of_group")
    }

    override fun onMoreClicked(poiGroup: GeofenceGroup) {
        val items = arrayOf(getString(R.string.rename_group), getString(R.string.change_color), getString(R.string.delete_group))
        // Item 0 renames, item 1 recolours, and any other item deletes.
        AlertDialog.Builder(requireContext())
            .setTitle(poiGroup.name)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> showRenameGroupDialog(poiGroup)
                    1 -> showGroupColorDialog(poiGroup)
                    else -> confirmDeleteGroup(poiGroup)
                }
            }
            .show()
    }

    /**
     * The name typed in [nameEditText], or null (with the error shown) when it is empty or another
     * group has it.
     */
    private fun validGroupName(nameEditText: TextInputEditText, except: GeofenceGroup?): String? {
        // Clears the error left from an earlier try.
        nameEditText.error = null
        val name = nameEditText.text?.toString()?.trim() ?: ""
        // Names are compared trimmed and case-sensitively, and except is matched by identity, so a
        // group renamed to its own name passes. The duplicate check runs before the empty check,
        // so an empty name is reported as a duplicate only if some group's trimmed name is empty.
        if (app.geofenceGroups.any { it !== except && it.name.trim() == name }) {
            nameEditText.error = getString(R.string.duplicated_name)
            return null
        }
        if (name.isEmpty()) {
            toast(R.string.write_a_name)
            return null
        }
        return name
    }

    private fun showCreateGroupDialog() {
        val view = View.inflate(requireContext(), R.layout.create_geofence_group, null)
        val nameEditText = view.findViewById<TextInputEditText>(R.id.edtName)
        val imageView = view.findViewById<ImageView>(R.id.imgColor)
        val colors = resources.getIntArray(R.array.geofence_groups_colors)
        // Starts on the first palette colour. The picker callback and the OK handler both read
        // this variable, so the last pick is the one sent.
        var newColor = colors[0]
        imageView.setColorFilter(newColor)
        val colorListener = View.OnClickListener {
            pickColor(colors, newColor) { color ->
                newColor = color
                imageView.setColorFilter(color)
            }
        }
        view.findViewById<View>(R.id.btnColor).setOnClickListener(colorListener)
        imageView.setOnClickListener(colorListener)

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.create_geofence_group)
            .setView(view)
            .setPositiveButton(R.string.ok, null)
            .setNeutralButton(R.string.cancel, null)
            .create()
        dialog.show()
        // Replaced after show() so a refused name keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val name = validGroupName(nameEditText, null) ?: return@setOnClickListener
            dialog.dismiss()
            // Masking with 0xFFFFFF drops the alpha byte, so 0xFF3366CC is sent as "#3366CC".
            createPoiGroup(name, "#%06X".format(0xFFFFFF and newColor))
        }
    }

    private fun createPoiGroup(name: String, color: String) {
        val app = app
        showProgress(R.string.creating_geofence_group)
        viewLifecycleOwner.lifecycleScope.launch {
            val group = try {
                withContext(Dispatchers.IO) { createPoiGroupGeofenceGroup(app, name, color) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            progressDialog?.dismiss()
            if (group == null) {
                toast(R.string.error_creating_geofence_group)
                return@launch
            }
            // The new group is appended, and setGroups sorts and stores the whole list.
            setGroups(app.geofenceGroups + group)
        }
    }

    private fun showRenameGroupDialog(group: GeofenceGroup) {
        val view = View.inflate(requireContext(), R.layout.create_geofence_group, null)
        val nameEditText = view.findViewById<TextInputEditText>(R.id.edtName)
        nameEditText.setText(group.name)
        // Uses the same layout as group creation, with the colour controls hidden.
        view.findViewById<View>(R.id.btnColor).visibility = View.GONE
        view.findViewById<View>(R.id.imgColor).visibility = View.GONE
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.rename_group)
            .setView(view)
            .setPositiveButton(R.string.ok, null)
            .setNeutralButton(R.string.cancel, null)
            .create()
        dialog.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val name = validGroupName(nameEditText, group) ?: return@setOnClickListener
            dialog.dismiss()
            renameGroup(group, name)
        }
    }

    private fun renameGroup(group: GeofenceGroup, newName: String) {
        showProgress(R.string.updating_group)
        viewLifecycleOwner.lifecycleScope.launch {
            val done = try {
                withContext(Dispatchers.IO) { updatePoiGroupNameSuccess(group, newName) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            progressDialog?.dismiss()
            if (done) {
                // The shared group object is renamed in place only after success, and setGroups
                // re-sorts because the name changed.
                group.name = newName
                setGroups(app.geofenceGroups)
            } else {
                toast(R.string.error_group_update)
            }
        }
    }

    private fun showGroupColorDialog(group: GeofenceGroup) {
        val colors = resources.getIntArray(R.array.geofence_groups_colors)
        // A colour string that parseColor rejects falls back to the first palette colour as the
        // preselection.
        val current = try {
            android.graphics.Color.parseColor(group.color)
        } catch (e: Exception) {
            colors[0]
        }
        pickColor(colors, current) { color ->
            showProgress(R.string.updating_group)
            // Runs in the view's lifecycle scope, so leaving the view cancels the update.
            viewLifecycleOwner.lifecycleScope.launch { updatePoiGroupColor(this@PlacesFragment, color, group) }
        }
    }

    /**
     * The colour grid; [onPicked] gets the tapped colour.
     */
    private fun pickColor(colors: IntArray, selected: Int, onPicked: (Int) -> Unit) {
        val view = View.inflate(requireContext(), R.layout.change_color_dialog, null)
        val gridView = view.findViewById<GridView>(R.id.gridView)
        // The selected colour goes to the adapter in the same #RRGGBB form used when groups are
        // created.
        gridView.adapter = ColorPickerAdapter(requireContext(), colors, "#%06X".format(0xFFFFFF and selected))
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.select_color)
            .setView(view)
            .setNeutralButton(R.string.cancel, null)
            .create()
        // The grid dialog closes before the callback runs, so the callback may open its own
        // dialogs.
        gridView.setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            onPicked(colors[position])
        }
        dialog.show()
    }

    private fun confirmDeleteGroup(group: GeofenceGroup) {
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.delete_group_message, group.name))
            .setPositiveButton(R.string.delete_group) { _, _ -> deleteGroup(group) }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    private fun deleteGroup(group: GeofenceGroup) {
        val app = app
        showProgress(R.string.updating_group)
        viewLifecycleOwner.lifecycleScope.launch {
            val done = try {
                withContext(Dispatchers.IO) { deletePoiGroupSuccess(app, group) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            progressDialog?.dismiss()
            if (done) {
                // The group is dropped by id rather than by object, then the rest is re-sorted and
                // stored.
                setGroups(app.geofenceGroups.filter { it.id != group.id })
            } else {
                toast(R.string.error_deleting_group)
            }
        }
    }

    companion object {
        /**
         * Request code for the new-place screen, checked in onActivityResult.
         */
        private const val REQUEST_NEW_PLACE = 1
    }
}
