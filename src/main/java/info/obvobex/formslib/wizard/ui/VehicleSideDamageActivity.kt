/*
 * Connects a VehicleSideWithDamagesView to the controls for its selected damage. Tapping or adding
 * an icon fills the level buttons and comment field from that damage, and edits to them are
 * written back to it. Photos are taken with the camera app into a FileProvider file whose path and
 * uri survive activity recreation in the saved state. Done packs the side and the view's damages
 * into the result; leaving any other way returns RESULT_CANCELED.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import info.obvobex.formslib.R
import info.obvobex.formslib.ui.DamageInfo
import info.obvobex.formslib.ui.DamageLevel
import info.obvobex.formslib.ui.DamageLevelSegmentedButtonGroup
import info.obvobex.formslib.ui.VehicleSideWithDamagesView
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.ui.toDamageLevel
import info.obvobex.formslib.utils.ImageUtils
import info.obvobex.formslib.wizard.model.VehicleSide
import java.io.File
import java.io.IOException

/**
 * Marks the damages of one side of a vehicle: a tap on the picture adds a damage of the chosen
 * level, a damage can be moved, given a level, a comment and a photo, or deleted. Done returns the
 * side ("result_extra_side") and its damages ("result_extra_damages").
 */
class VehicleSideDamageActivity : AppCompatActivity(), VehicleSideWithDamagesView.OnDamageIconInteractionListener,
    DamageLevelSegmentedButtonGroup.OnDamageLevelSelectedListener {

    private lateinit var side: VehicleSide
    private lateinit var vehicleView: VehicleSideWithDamagesView
    private lateinit var levelGroup: DamageLevelSegmentedButtonGroup
    private lateinit var commentInput: EditText
    /**
     * Path and uri of the file handed to the camera, kept until the result arrives, since they are
     * needed to attach or delete the photo.
     */
    private var photoPath: String? = null
    private var photoUri: String? = null
    /**
     * True while the fields are filled from a damage, so the watcher does not write that text back
     * as a new comment.
     */
    private var showingDamage = false

    private val commentWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Each edit of the comment goes straight to the selected damage.
            if (!showingDamage) vehicleView.setCommentToSelected(s?.toString().orEmpty())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_side_damage)
        setResult(Activity.RESULT_CANCELED)

        // Missing or wrongly typed extras fall back to the left side of a car, and the damages
        // fall back to none.
        side = intent.getSerializableExtra(EXTRA_SIDE) as? VehicleSide ?: VehicleSide.LEFT
        val vehicleType = intent.getSerializableExtra(EXTRA_VEHICLE_TYPE) as? VehicleType ?: VehicleType.CAR
        @Suppress("UNCHECKED_CAST")
        val damages = intent.getSerializableExtra(EXTRA_DAMAGES) as? List<DamageInfo>
        photoPath = savedInstanceState?.getString(STATE_PHOTO_PATH)
        photoUri = savedInstanceState?.getString(STATE_PHOTO_URI)

        supportActionBar?.title = getString(R.string.forms_vehicle_side_title, side.toString())

        vehicleView = findViewById(R.id.vehicleSideView)
        levelGroup = findViewById(R.id.damageLevelGroup)
        commentInput = findViewById(R.id.edtComment)

        // The picture is looked up by resource name, "thumb_" plus the vehicle and side names;
        // getIdentifier gives 0 when no such drawable exists.
        val imageName = "thumb_" + vehicleType.toVehicleResourceName() + "_" + side.resourceName()
        vehicleView.setImageDrawableResource(resources.getIdentifier(imageName, "drawable", packageName))
        vehicleView.setOnDamageIconInteractionListener(this)
        levelGroup.setOnDamageLevelSelectedListener(this)
        commentInput.addTextChangedListener(commentWatcher)

        // Icons are placed from the picture's size, so the stored damages wait for the first layout.
        if (savedInstanceState == null && !damages.isNullOrEmpty()) {
            // Copies keep edits from touching the objects read from the intent; after recreation
            // the damages are not added again.
            vehicleView.post { vehicleView.addDamages(damages.map { it.copy() }) }
        }

        findViewById<Button>(R.id.btnDeleteDamage).setOnClickListener {
            vehicleView.deleteSelected()
            showSelectedControls(false)
        }
        findViewById<Button>(R.id.btnDamagePhoto).setOnClickListener { takePhoto() }
        findViewById<Button>(R.id.btnRemoveDamagePhoto).setOnClickListener {
            vehicleView.removePhotoFromSelected()
            updatePhotoButtons()
        }
        findViewById<Button>(R.id.btnDone).setOnClickListener { finishWithDamages() }
        showSelectedControls(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_PHOTO_PATH, photoPath)
        outState.putString(STATE_PHOTO_URI, photoUri)
    }

    private fun finishWithDamages() {
        val result = Intent()
            .putExtra(RESULT_SIDE, side)
            .putParcelableArrayListExtra(RESULT_DAMAGES, vehicleView.getDamages())
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onDamageIconClicked(damageInfo: DamageInfo) {
        // The flag brackets setText so that the comment shown for the tapped damage is not written
        // back to it.
        showingDamage = true
        levelGroup.selectDamageLevel(damageInfo.level.toDamageLevel())
        commentInput.setText(damageInfo.comment)
        showingDamage = false
        showSelectedControls(true)
    }

    override fun onDamageIconAdded() {
        showingDamage = true
        // A new damage starts with an empty comment field, again without writing to the damage.
        commentInput.setText("")
        showingDamage = false
        showSelectedControls(true)
    }

    override fun onDamageLevelSelected(level: DamageLevel) {
        vehicleView.setDamageLevelOfSelectedIcon(level)
    }

    private fun showSelectedControls(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        findViewById<View>(R.id.selectedDamageLayout).visibility = visibility
        // The photo buttons are refreshed only when shown, as they depend on the current
        // selection.
        if (show) updatePhotoButtons()
    }

    private fun updatePhotoButtons() {
        val hasPhoto = vehicleView.selectedHasPhotos()
        findViewById<Button>(R.id.btnRemoveDamagePhoto).visibility = if (hasPhoto) View.VISIBLE else View.GONE
    }

    private fun takePhoto() {
        // Without camera permission the request is made and this call ends;
        // onRequestPermissionsResult calls it again once permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
            return
        }
        // If the image file cannot be created, no camera is started and the earlier path and uri
        // stay as they were.
        val file = try {
            ImageUtils.createImageFile(this)
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }
        // The authority must match the FileProvider declared for this package in the manifest.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        photoPath = file.absolutePath
        photoUri = uri.toString()
        // The write grant lets the camera app save into the file behind the uri.
        startActivityForResult(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
            REQUEST_TAKE_PHOTO
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as when the request is interrupted, is not taken as a grant.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            takePhoto()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // The uri kept in the field, restored from saved state if the activity was recreated,
            // identifies the photo.
            val uri = photoUri ?: return
            vehicleView.addPhotoInfoToSelected(Uri.parse(uri), photoPath)
            updatePhotoButtons()
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            // A cancelled or failed capture deletes the file prepared for it.
            photoPath?.let { File(it).delete() }
        }
    }

    companion object {
        const val EXTRA_SIDE = "extra_side"
        const val EXTRA_DAMAGES = "extra_damages"
        const val EXTRA_VEHICLE_TYPE = "extra_vehicle_type"
        const val RESULT_SIDE = "result_extra_side"
        const val RESULT_DAMAGES = "result_extra_damages"
        private const val STATE_PHOTO_PATH = "state_photo_path"
        private const val STATE_PHOTO_URI = "state_photo_uri"
        /**
         * Distinct request codes tell the camera result apart from the permission result.
         */
        private const val REQUEST_TAKE_PHOTO = 31
        private const val REQUEST_CAMERA_PERMISSION = 32
    }
}
