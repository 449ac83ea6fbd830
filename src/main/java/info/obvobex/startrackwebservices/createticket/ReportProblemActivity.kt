/*
 * Lets the user write a comment, choose assets and attach pictures, then hands them to
 * CreateTicketViewModel to create tickets. The activity observes two LiveData values of the view
 * model. Assets are redrawn as removable chips. The ticket state drives the progress bar, the send
 * button, and the reaction to success or error. Assets chosen in SelectAssetsFragment come back
 * through onAssetsSelected and go to the view model. Picked pictures are kept only in this
 * activity's photos list and its thumbnail row, and a copy of that list is sent with the comment.
 */
package info.obvobex.startrackwebservices.createticket

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.ViewModelFactory
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.util.EncodingTools

/**
 * Passes the Uri's string form and the context to EncodingTools.getEncodedBitmap and returns its
 * result.
 */
fun Uri.encode(context: Context) = EncodingTools.getEncodedBitmap(
        context,
        toString()
)

/**
 * Reports a problem: a comment and up to two pictures, about the system or one ticket for each chosen asset.
 */
class ReportProblemActivity : AppCompatActivity(), SelectAssetsFragment.AssetsSelectedCallback {

    companion object {
        /** CreateTicketViewModel sends only the first two pictures. */
        private const val PHOTO_LIMIT = 2

        @JvmStatic
        fun intent(context: Context) = Intent(context, ReportProblemActivity::class.java)
    }

    private lateinit var viewModel: CreateTicketViewModel
    // Uris of the attached pictures in the order they were added, kept in step with the children
    // of the ticket_photos layout by addPhoto and its delete handler.
    private val photos = mutableListOf<Uri>()

    // Registered as a field so the launcher exists before the activity starts; a null uri means
    // the picker returned nothing, and then no photo is added.
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) addPhoto(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_ticket)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle(R.string.report_a_problem)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this, ViewModelFactory.getInstance(application))
            .get(CreateTicketViewModel::class.java)

        // With this activity as owner, updates stop once it is destroyed, and a new observer gets
        // the current value, if any, right away.
        viewModel.assets.observe(this) { showAssets(it) }
        viewModel.createTicketState.observe(this) { showState(it) }

        findViewById<Button>(R.id.ticket_select_assets).setOnClickListener {
            // The dialog gets the assets chosen so far, which is null while the LiveData holds no
            // value; the new choice returns through onAssetsSelected.
            SelectAssetsFragment.newInstance(viewModel.assets.value)
                .show(supportFragmentManager, "select_assets")
        }
        findViewById<Button>(R.id.ticket_add_photo).setOnClickListener { pickPhoto.launch("image/*") }
        findViewById<Button>(R.id.ticket_send).setOnClickListener {
            // toList passes a copy, so photos deleted or added later do not change the list
            // already handed over.
            viewModel.createTicket(findViewById<EditText>(R.id.ticket_comment).text.toString(), photos.toList())
        }
    }

    override fun onAssetsSelected(assets: List<AssetModel>) {
        viewModel.setAssets(assets)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow behaves like the back button.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showAssets(assets: List<AssetModel>) {
        val group = findViewById<ChipGroup>(R.id.ticket_assets)
        // All chips are rebuilt from the given list, so the group shows exactly the latest assets
        // value.
        group.removeAllViews()
        for (asset in assets) {
            group.addView(Chip(this).apply {
                text = asset.description
                isCloseIconVisible = true
                // The chip is not removed here; the group changes only when a new assets value is
                // drawn.
                setOnCloseIconClickListener { viewModel.removeAsset(asset) }
            })
        }
        findViewById<TextView>(R.id.ticket_no_assets).visibility = if (assets.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showState(state: CreateTicketViewModel.CreateTicketState) {
        // Only Loading shows the progress bar and disables send, so a second request cannot be
        // started while one runs.
        val loading = state is CreateTicketViewModel.CreateTicketState.Loading
        findViewById<ProgressBar>(R.id.ticket_progress).visibility = if (loading) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.ticket_send).isEnabled = !loading
        when (state) {
            is CreateTicketViewModel.CreateTicketState.Success -> {
                Toast.makeText(this, R.string.ticket_success, Toast.LENGTH_LONG).show()
                finish()
            }
            is CreateTicketViewModel.CreateTicketState.Error -> {
                // An empty comment is marked on the field itself; every other error shows a toast
                // instead.
                if (state.errorType == CreateTicketViewModel.ErrorType.EMPTY_COMMENT) {
                    findViewById<EditText>(R.id.ticket_comment).error = getString(R.string.ticket_comment_required)
                } else {
                    Toast.makeText(this, R.string.error_creating_ticket, Toast.LENGTH_LONG).show()
                    // Only the assets that got no ticket stay, for another try.
                    state.assets?.let { viewModel.setAssets(it) }
                }
            }
            else -> {}
        }
    }

    // Each thumbnail's delete button removes that same uri and view, so list and layout keep the
    // same count and order.
    private fun addPhoto(uri: Uri) {
        photos.add(uri)
        val layout = findViewById<LinearLayout>(R.id.ticket_photos)
        val photoView = View.inflate(this, R.layout.ticket_photo_item_layout, null)
        photoView.findViewById<ImageView>(R.id.imgThumbnail).setImageURI(uri)
        photoView.findViewById<View>(R.id.imgDeletePhoto).setOnClickListener {
            photos.remove(uri)
            layout.removeView(photoView)
            showPhotoCount()
        }
        layout.addView(photoView)
        showPhotoCount()
    }

    // Labels thumbnails by position, the first as screenshot1 and any later one as screenshot2,
    // and hides the add button once PHOTO_LIMIT pictures are attached; after deleting the first of
    // two, the remaining one becomes screenshot1 and the button shows again.
    private fun showPhotoCount() {
        val layout = findViewById<LinearLayout>(R.id.ticket_photos)
        for (i in 0 until layout.childCount) {
            layout.getChildAt(i).findViewById<TextView>(R.id.txtScreenshot).text =
                getString(if (i == 0) R.string.screenshot1 else R.string.screenshot2)
        }
        findViewById<Button>(R.id.ticket_add_photo).visibility =
            if (photos.size < PHOTO_LIMIT) View.VISIBLE else View.GONE
    }
}
