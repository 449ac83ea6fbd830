/*
 * Manages the photo answer for a wizard page. Each camera shot or gallery pick becomes a PhotoInfo
 * appended to the in-memory photos list. After every change, that list is pushed to the horizontal
 * PhotoAdapter and serialised back into the answer. onInitialised rebuilds the list from the
 * stored response value, so reopening the page shows the earlier photos. Camera capture needs the
 * CAMERA permission from the shared permissionHandler and writes into a FileProvider file whose
 * path and URI are kept in saved state until the camera result returns.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.utils.ImageUtils
import info.obvobex.formslib.wizard.model.RequestPermissionListener

import java.io.File
import java.io.IOException

/**
 * Returns true only when every permission is granted, and true for an empty array. Once one check
 * fails, && skips the remaining checkSelfPermission calls, though the loop still walks the whole
 * array.
 */
fun Array<String>.hasPermissions(context: Context): Boolean {
    var permissionsGranted = true
    forEach {
        permissionsGranted = permissionsGranted && (ActivityCompat
            .checkSelfPermission(
                context,
                it
            ) == PackageManager.PERMISSION_GRANTED)
    }
    return permissionsGranted
}

/**
 * Photos page: pictures taken with the camera (or picked from the gallery when the question allows
 * it). One photo unless the question allows several. The answer's display is the JSON list of
 * PhotoInfo and its value the JSON map of index to PhotoInfo.
 */
open class ImageFragment : BaseFragment(), RequestPermissionListener {

    /**
     * Created on first use and visible to subclasses, which may override writeResult.
     */
    protected val gson: Gson by lazy { Gson() }
    /**
     * Working copy of the answer in display order; every change goes through showPhotos and
     * writeResult so the adapter and the stored response stay in step.
     */
    private val photos = mutableListOf<PhotoInfo>()
    /**
     * Path and content URI of the file handed to the camera. They are kept until its result
     * arrives and saved in onSaveInstanceState in case the fragment is recreated meanwhile.
     */
    private var currentPhotoPath: String? = null
    private var currentPhotoUri: String? = null
    /**
     * lateinit: showPhotos must not run before onViewCreated builds the adapter.
     */
    private lateinit var photoAdapter: PhotoAdapter

    override fun getItemViewId(): Int = R.layout.fragment_page_image

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            currentPhotoPath = it.getString(STATE_PHOTO_PATH)
            currentPhotoUri = it.getString(STATE_PHOTO_URI)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_PHOTO_PATH, currentPhotoPath)
        outState.putString(STATE_PHOTO_URI, currentPhotoUri)
    }

    override fun onInitialised() {
        super.onInitialised()
        photos.clear()
        // A null response value is read as an empty string, and the parsed map is ordered by its
        // keys before filling the list.
        photos.addAll(PhotoInfo.parseMap(gson, responseValue.orEmpty()).toSortedMap().values)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(android.R.id.title).apply {
            text = title
            movementMethod = ScrollingMovementMethod()
        }
        photoAdapter = PhotoAdapter(object : PhotoAdapter.PhotoClickListener {
            // position is ignored: the photo is removed by equality with photoInfo, then the
            // adapter and the answer are refreshed.
            override fun onRemoveClicked(photoInfo: PhotoInfo, position: Int) {
                photos.remove(photoInfo)
                showPhotos()
                writeResult()
            }
        })
        view.findViewById<RecyclerView>(R.id.photosRecyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = photoAdapter
        }
        view.findViewById<Button>(R.id.btnTakePhoto).setOnClickListener { takePhoto() }
        view.findViewById<Button>(R.id.btnGallery).apply {
            // The gallery button appears only when the question config sets allowGallery to true;
            // a null config hides it.
            visibility = if (question.config?.allowGallery == true) View.VISIBLE else View.GONE
            setOnClickListener { pickFromGallery() }
        }
        showPhotos()
    }

    private fun showPhotos() {
        // toList hands the adapter a new list, so later edits to photos don't change the list it
        // holds.
        photoAdapter.setPhotos(photos.toList())
    }

    private fun takePhoto() {
        permissionHandler.setRequestPermissionListener(this)
        if (!permissionHandler.hasPermission(Manifest.permission.CAMERA)) {
            // Returns without taking a photo; onRequestPermission calls takePhoto again once
            // CAMERA is granted.
            permissionHandler.requestPermission(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
            return
        }
        // If the file can't be created, the stack trace is printed and no camera is launched, with
        // nothing shown to the user.
        val file = try {
            ImageUtils.createImageFile(requireContext())
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }
        // getUriForFile throws unless a FileProvider with the authority packageName +
        // ".fileprovider" is declared for the app.
        val uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", file)
        // Stored before launch; onActivityResult reads these fields rather than the returned
        // intent to find the captured picture.
        currentPhotoPath = file.absolutePath
        currentPhotoUri = uri.toString()
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_TAKE_PHOTO)
    }

    private fun pickFromGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        startActivityForResult(intent, REQUEST_GALLERY)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results leave the photo list and the answer unchanged.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_TAKE_PHOTO -> {
                val uri = currentPhotoUri ?: return
                addPhoto(PhotoInfo(uri, currentPhotoPath, false, System.currentTimeMillis()))
            }
            REQUEST_GALLERY -> {
                val uri: Uri = data?.data ?: return
                // The gallery item keeps its content URI, with the resolved file path stored
                // alongside and fromGallery set to true.
                val path = ImageUtils.getRealPathFromUri(requireContext(), uri)
                addPhoto(PhotoInfo(uri.toString(), path, true, System.currentTimeMillis()))
            }
        }
    }

    private fun addPhoto(photo: PhotoInfo) {
        // Unless several photos are allowed, the new photo replaces the old ones. Files of camera
        // photos (fromGallery false or null) are deleted from disk, while gallery photos are only
        // dropped from the list.
        if (question.config?.allowMultiple != true) {
            photos.filter { it.fromGallery != true }.forEach { it.path?.let { path -> File(path).delete() } }
            photos.clear()
        }
        photos.add(photo)
        showPhotos()
        writeResult()
    }

    open fun writeResult() {
        if (photos.isEmpty()) {
            setResponse("", "")
        } else {
            // Example: photos [a, b] store the display as the JSON array [a, b] and the value as
            // {"0": a, "1": b}, with Gson writing the Int keys as strings.
            val byIndex = photos.withIndex().associate { (index, photo) -> index to photo }
            setResponse(gson.toJson(photos), gson.toJson(byIndex))
        }
    }

    override fun onRequestPermission(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Re-runs the capture after a grant; a denial does nothing.
            takePhoto()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the listener so a later permission result isn't delivered to this detached
        // fragment.
        permissionHandler?.setRequestPermissionListener(null)
    }

    companion object {
        private const val STATE_PHOTO_PATH = "state_photo_path"
        private const val STATE_PHOTO_URI = "state_photo_uri"
        private const val REQUEST_TAKE_PHOTO = 21
        private const val REQUEST_GALLERY = 22
        /**
         * Same value as the literal permission request code in IdScanFragment.
         */
        private const val REQUEST_CAMERA_PERMISSION = 3

        /**
         * Each factory returns a new ImageFragment set up by the BaseFragment helpers, from either
         * a key or a QuestionDef.
         */
        fun create(key: String): ImageFragment = withKey(ImageFragment(), key)

        fun create(question: QuestionDef): ImageFragment = forQuestion(ImageFragment(), question)
    }
}
