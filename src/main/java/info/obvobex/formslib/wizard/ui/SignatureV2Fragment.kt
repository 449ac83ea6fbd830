/*
 * Captures a handwritten signature on a SignaturePad, saves it as an image in the gallery and
 * records it as the question's response. When a stroke ends, storage permissions are checked,
 * requested if needed, and checked again from onRequestPermission once granted. A save runnable is
 * then posted with a delay, and the start of a new stroke cancels it, so a save runs only after a
 * 500 ms pause in drawing. The save deletes any earlier file on the IO dispatcher, stores the new
 * bitmap and writes its URI as JSON through writeResult. On view creation a saved response is
 * parsed back into a URI and shown read-only, or cleared with a toast if the image cannot be
 * loaded.
 */
package info.obvobex.formslib.wizard.ui

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.gson.JsonParseException

import info.obvobex.formslib.R
import info.obvobex.formslib.models.ImageProps
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.signatureView.SignatureCallbacks
import info.obvobex.formslib.utils.deleteBitmap
import info.obvobex.formslib.utils.getFullBitmap
import info.obvobex.formslib.utils.storeBitmapInGallery

import java.io.File

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A page containing an Image view to represent signature.
 */
class SignatureV2Fragment : ImageFragment() {
    /**
     * URI of the stored signature image; each save and the clear button delete it and replace it,
     * and writeResult builds the response from it.
     */
    private var mCurrentPhotoUri: Uri? = null
    private lateinit var mSignatureCallbacks: SignatureCallbacks
    /**
     * Picked by SDK level: READ_MEDIA_IMAGES from API 33, READ_EXTERNAL_STORAGE from API 29, and
     * read plus write below that; hasPermissions requires every entry.
     */
    private val permissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        else
            arrayOf(
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
    /**
     * Parent job of storeImageScope; onDestroy cancels it, which stops a save still running.
     */
    private val storeImageTask: CompletableJob = Job()
    private val storeImageScope = CoroutineScope(Dispatchers.Main + storeImageTask)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper once the delay passes without a new stroke; it shows the clear
     * button, starts the async save and then notifies the activity.
     */
    private val storeImageRunnable = Runnable {
        showClearButton()
        storeImage()
        mSignatureCallbacks.onSignatureFinished()
    }

    /**
     * Throws ClassCastException at once if the host activity does not implement
     * SignatureCallbacks, since the lateinit mSignatureCallbacks is used by the pad listeners and
     * the save runnable.
     */
    override fun onInitialised() {
        val activity = activity
        if (activity is SignatureCallbacks) mSignatureCallbacks = activity
        else throw ClassCastException("Activity must implement SignatureCallbacks")
    }

    override fun getItemViewId() = R.layout.fragment_signature_v2

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val title = view.findViewById<TextView>(android.R.id.title)

        title.text = question.text
        title.movementMethod = ScrollingMovementMethod()

        requireView().findViewById<FrameLayout>(R.id.signatureLayout)
            .addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    val oldHeight = oldBottom - oldTop
                    val oldWidth = oldRight - oldLeft
                    // Once the question is completed the listener removes itself, so later layout
                    // changes no longer clear the pad.
                    if (isCompleted)
                        requireView().findViewById<FrameLayout>(R.id.signatureLayout)
                            .removeOnLayoutChangeListener(this)
                    else if ((oldHeight < v.height) or (oldWidth < v.width)) {
                        // this will trigger on rotation with the rotated dimensions so we need to
                        // clear the drawing
                        requireView().findViewById<SignaturePad>(R.id.signatureView).clear()
                    }
                }
            })

        requireView().findViewById<SignaturePad>(R.id.signatureView)
            .setOnSignedListener(object : SignaturePad.OnSignedListener {
                // Cancels a pending save when a new stroke begins, so a signature of several
                // strokes is saved once, after the last stroke.
                override fun onStartSigning() {
                    mSignatureCallbacks.onSignatureStarted()
                    handler.removeCallbacks(storeImageRunnable)
                }

                // Removing the runnable before rescheduling keeps at most one save pending.
                override fun onSigned() {
                    mSignatureCallbacks.onSignatureStarted()
                    handler.removeCallbacks(storeImageRunnable)
                    tryToStoreSignatureImage()
                }

                override fun onClear() {
                }
            })

        val uri = getResponseUri()
        if (uri != null) {
            val bm = try {
                // Loads a mutable ARGB_8888 copy of the saved image; any exception while loading
                // gives null and takes the else branch.
                requireContext().getFullBitmap(uri).copy(Bitmap.Config.ARGB_8888, true)
            } catch (e: Exception) {
                null
            }
            if (bm != null) {
                mCurrentPhotoUri = uri
                showView(bm)
            } else {
                clearView()
                // Posted, so the response is emptied on a later pass of the main loop rather than
                // during view creation.
                handler.post { clearResponse() }
                Toast.makeText(requireActivity(), R.string.signature_removed, Toast.LENGTH_LONG)
                    .show()
            }
        }

        // Deletes the stored file, re-enables the empty pad and empties the response, in that
        // order.
        requireView().findViewById<Button>(R.id.btnClear).setOnClickListener {
            clearFile()
            clearView()
            clearResponse()
        }
    }

    /**
     * The pad is disabled while a stored signature is shown; only clearView enables it again.
     */
    private fun showView(bm: Bitmap) {
        requireView().findViewById<SignaturePad>(R.id.signatureView).signatureBitmap = bm
        requireView().findViewById<SignaturePad>(R.id.signatureView).isEnabled = false
        showClearButton()
    }

    private fun clearResponse() {
        // An empty string marks that no signature is recorded.
        setResponse("")
    }

    private fun clearView() {
        requireView().findViewById<SignaturePad>(R.id.signatureView).clear()
        requireView().findViewById<SignaturePad>(R.id.signatureView).isEnabled = true
        hideClearButton()
    }

    private fun hideClearButton() {
        requireView().findViewById<Button>(R.id.btnClear).visibility = View.INVISIBLE
    }

    private fun clearFile() {
        requireContext().deleteBitmap(mCurrentPhotoUri)
        mCurrentPhotoUri = null
    }

    /**
     * Accepts three formats: a JSON array of ImageProps, of which the first element's uri is used;
     * a single ImageProps object; or, when that parse returns null, a plain file path turned into
     * a file URI.
     */
    private fun getResponseUri() = getResponseValue()?.let {
        try {
            Uri.parse(ImageProps.parseArray(gson, it).first().uri)
        } catch (e: JsonParseException) {
            ImageProps.parse(gson, it)?.let { p ->
                Uri.parse(p.uri)
            } ?: Uri.fromFile(File(it))
        }
    }

    private fun showClearButton() {
        requireView().findViewById<Button>(R.id.btnClear).visibility = View.VISIBLE
    }

    private fun storeImage() {
        Log.d("SignatureV2Fragment", "storeImage")
        val context = requireContext()
        // The bitmap is read on the main thread before the coroutine starts.
        val bm = requireView().findViewById<SignaturePad>(R.id.signatureView).signatureBitmap
        storeImageScope.launch {
            // Deleting and storing run on IO; writeResult then runs back on Main, the scope's
            // dispatcher.
            withContext(Dispatchers.IO) {
                context.deleteBitmap(mCurrentPhotoUri)
                mCurrentPhotoUri = context.storeBitmapInGallery(bm)
            }
            writeResult()
        }
    }

    /**
     * Writes nothing if there is no stored URI or it has no path; otherwise it passes the
     * ImageProps JSON object and the same object wrapped in an array, such as {...} and [{...}].
     */
    override fun writeResult() {
        mCurrentPhotoUri?.path?.let { path ->
            val props = ImageProps(mCurrentPhotoUri.toString(), path)
            setResponse(props.toJson(), "[${props.toJson()}]")
        }
    }

    private fun tryToStoreSignatureImage() {
        // Registers this fragment so the permission result reaches onRequestPermission.
        permissionHandler.setRequestPermissionListener(this)
        if (hasPermissions())
            scheduleStoreImage()
        else {
            Log.d("SignatureV2Fragment", "requestPermission: $permissions")
            permissionHandler.requestPermission(permissions, REQUEST_PERMISSION)
        }
    }

    private fun scheduleStoreImage() {
        // The 500 ms delay is the pause after a stroke that counts as a finished signature.
        handler.postDelayed(storeImageRunnable, 500)
    }

    override fun onDestroy() {
        storeImageTask.cancel()
        super.onDestroy()
    }

    private fun hasPermissions(): Boolean {
        for (permission in permissions)
            if (!permissionHandler.hasPermission(permission)) return false
        return true
    }

    override fun onRequestPermission(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first grant result is checked; on a grant, tryToStoreSignatureImage checks all
        // permissions again, and on a denial nothing happens.
        if (requestCode == REQUEST_PERMISSION) {
            Log.d("SignatureV2Fragment", "onRequestPermission: $grantResults")
            if (grantResults.isNotEmpty()) {
                if (grantResults.first() == PackageManager.PERMISSION_GRANTED)
                    tryToStoreSignatureImage()
            }
        }
    }

    /**
     * Stores the given bitmap synchronously and returns what storeBitmapInGallery returns, without
     * touching mCurrentPhotoUri or the response.
     */
    fun storeImage(inImage: Bitmap) = requireContext().storeBitmapInGallery(inImage)

    override fun onDestroyView() {
        // Drops a pending save so the runnable cannot call requireView after the view is gone,
        // which would throw.
        handler.removeCallbacks(storeImageRunnable)
        super.onDestroyView()
    }

    companion object {
        /**
         * Request code that onRequestPermission matches against.
         */
        private const val REQUEST_PERMISSION = 4

        /**
         * Both factories cast the fragment returned by withKey or forQuestion back to this type.
         */
        fun create(key: String) = withKey(SignatureV2Fragment(), key) as SignatureV2Fragment
        fun create(question: QuestionDef) = forQuestion(SignatureV2Fragment(), question) as SignatureV2Fragment
    }
}
