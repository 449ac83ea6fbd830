/*
 * Lets the user pick a point-of-interest group from a searchable list, or create a new one, and
 * returns the chosen group to the caller as a result extra. onCreate reads an optional preselected
 * group, builds the list adapter and loads groups from the repository in a coroutine; the search
 * box filters that adapter as text changes. The toolbar's create action, if permitted, opens a
 * dialog holding a name field and a color picker, and its OK button hands off to submitNewGroup.
 * That function validates the name and calls createPoiGroup, which ends the activity through the
 * same result path as a click on a list row.
 */
package info.obvobex.lib.pois.ui

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.R
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.startrackwebservices.adapters.ColorPickerAdapter

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert

class SearchPoiGroupActivity : AppCompatActivity(),
        GeofenceGroupListAdapter.PoiGroupAdapterOnClickListener {

    companion object {
        const val EXTRA_POI_GROUP = "extra_poi_group"
    }

    /**
     * Internal rather than private because submitNewGroup reads the repository through it.
     */
    internal lateinit var poisModule: PoisModule
    private lateinit var authModule: AuthApiClient
    private var dialog : ProgressDialog? = null
    private var selectedGroup : PoiGroup? = null
    /**
     * Two scopes so that onDestroy can cancel the list load and any pending creation together.
     */
    private val groupFetchScope = MainScope()
    private val createPoiGroupScope = MainScope()

    private fun initModules() {
        // Both modules come from the application object; if it does not implement either
        // interface, the activity fails at creation with IllegalArgumentException.
        poisModule = applicationContext as? PoisModule ?: throw IllegalArgumentException(
            "Must implement ${PoisModule::class.simpleName} in your application class")
        authModule = applicationContext as? AuthApiClient ?: throw IllegalArgumentException(
            "Must implement ${AuthApiClient::class.simpleName} in your application class")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initModules()
        setContentView(R.layout.activity_search_poi_group)

        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The optional group passed in by the caller is handed to the adapter; it stays null when
        // the extra is absent.
        intent.extras?.let {
            if(it.containsKey(EXTRA_POI_GROUP)){
                selectedGroup = it.getParcelable(EXTRA_POI_GROUP)
            }
        }
        mAdapter = GeofenceGroupListAdapter( this, selectedGroup )
        // The adapter is attached below before this load finishes, so the list shows its initial
        // contents until setPoiGroups is called.
        groupFetchScope.launch {
            val groups = poisModule.poiGroupRepository.getPoiGroups()
            mAdapter.setPoiGroups(groups)
        }
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    }

    override fun onDestroy() {
        // A creation cancelled here never dismisses its progress dialog, so it is dismissed now.
        dialog?.dismiss()
        groupFetchScope.cancel()
        createPoiGroupScope.cancel()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.select_poi_group, menu)
        val searchItem = menu?.findItem(R.id.action_search)
        val searchView : SearchView? = searchItem?.actionView as SearchView?
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchView.clearFocus()
                return true
            }

            // Filtering runs on every keystroke, and submit only drops focus, so results never
            // wait for a submit.
            override fun onQueryTextChange(newText: String?): Boolean {
                mAdapter.filter(newText)
                return true
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_new_poi_group -> {
                // Without the groups permission, a toast is shown and no dialog opens.
                if(authModule.stsaPrefs.geofenceGroupsPermission){
                    showNewGroupDialog()
                } else {
                    Toast.makeText(this,
                            R.string.no_poi_groups_permission,
                            Toast.LENGTH_LONG).show()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPoiGroupClicked(poiGroup: PoiGroup) {
        finishAndReturnGroup(poiGroup)
    }

    /**
     * Shared by row clicks and successful creation, so the caller receives the group under
     * EXTRA_POI_GROUP with RESULT_OK either way.
     */
    private fun finishAndReturnGroup(poiGroup: PoiGroup){
        val resultIntent = Intent()
        resultIntent.putExtra(EXTRA_POI_GROUP, poiGroup )
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }


    /**
     * Assigned in onCreate, which runs before the options menu can use it for filtering.
     */
    internal lateinit var mAdapter: GeofenceGroupListAdapter
    private fun showNewGroupDialog(){
        val args = resources.getIntArray(R.array.geofence_groups_colors)
        val view = View.inflate(this@SearchPoiGroupActivity,
                R.layout.create_geofence_group, null)
        val edtName = view.findViewById<EditText>(R.id.edtName)
        val btnColor = view.findViewById<Button>(R.id.btnColor)
        val imgColor = view.findViewById<ImageView>(R.id.imgColor)
        // A mutable holder lets the picker listener, the swatch and the submit step all read and
        // write one color, which starts as the first entry in the color array.
        val newColor = Ref.IntRef()
        newColor.element = args[0]
        val dialogBuilder = alert {
            customView = view
        }
        imgColor.setColorFilter(newColor.element)
        val colorPickerOnClickListener: View.OnClickListener? = View.OnClickListener {
            val colorsDialogView = View.inflate(this, R.layout.change_color_dialog, null)
            val colorPickerDialog = alert {
                titleResource = R.string.select_color
                customView = colorsDialogView
            }.show()

            val gvwColors = colorsDialogView.findViewById<GridView>(R.id.gridView)
            // Masking drops the alpha byte, so 0xFF123456 becomes "#123456", the form the picker
            // adapter receives to mark the current color.
            val selectedItemColorStr = String.format("#%06X", 0xFFFFFF and newColor.element)
            gvwColors.adapter = ColorPickerAdapter(this, args, selectedItemColorStr)
            gvwColors.setOnItemClickListener { _, _, position, _ ->
                newColor.element = gvwColors.adapter.getItem(position) as Int
                imgColor.setColorFilter(newColor.element)
                colorPickerDialog.dismiss()
            }
        }
        btnColor.setOnClickListener(colorPickerOnClickListener)
        imgColor.setOnClickListener(colorPickerOnClickListener)
        // Assigned from the shown dialog so the submit coroutine has a handle it can
        // dismiss once validation passes.
        lateinit var mainDialog: DialogInterface
        dialogBuilder.positiveButton(R.string.ok) {
            // The name is trimmed here; submitNewGroup compares it against trimmed existing names.
            val name = edtName.text.toString().trim()
            createPoiGroupScope.launch {
                submitNewGroup(this@SearchPoiGroupActivity, name, mainDialog, newColor, edtName)
            }
        }
        // Set when the dialog is shown; OK can only be pressed after that, so the lateinit is
        // always assigned before the submit coroutine reads it.
        mainDialog = dialogBuilder.show()
    }

    /**
     * Shows an indeterminate progress dialog that the user cannot cancel, creates the group on the
     * IO dispatcher, then dismisses the dialog and returns the new group.
     */
    internal suspend fun createPoiGroup( name: String, colorStr: String){
        dialog = ProgressDialog.show(this@SearchPoiGroupActivity, null,
                getString(R.string.creating_geofence_group), true, false)
        val geofenceGroup = withContext(Dispatchers.IO) {
            poisModule.poiGroupRepository.createPoiGroup(name, colorStr)
        }
        dialog?.dismiss()
        finishAndReturnGroup(geofenceGroup)
    }
}
