/*
 * Lets the user draw a signature for a form question, saves it through the media store and records
 * its URI and path as the question's response. When the view is created, a stored response is
 * loaded back into the signature view, drawing is locked and the clear button is shown. Each
 * finished stroke checks storage permissions and then posts a save 500 ms later on the main-thread
 * handler; starting a new stroke removes that pending save, so only a pause in drawing stores the
 * image. Saving runs on the IO dispatcher, deletes the previous image, then writes the response on
 * the main thread.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import com.google.gson.JsonParseException

import info.obvobex.formslib.R
import info.obvobex.formslib.models.ImageProps
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.signatureView.SignatureCallbacks
import info.obvobex.formslib.signatureView.SignatureView
import info.obvobex.formslib.utils.FileUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignatureFragment : ImageFragment() {
	private lateinit var mSignatureCallbacks: SignatureCallbacks
	/**
	 * URI of the currently stored signature image, or null when none is stored; each save replaces
	 * it and the clear button resets it.
	 */
	internal var mCurrentPhotoUri : Uri? = null
	
	companion object {
		/**
		 * Create a new instance of SignatureFragment associated with a specific question.
		 */
		fun create(question: QuestionDef): SignatureFragment {
			return forQuestion(
				SignatureFragment(),
				question
			) as SignatureFragment
		}
		
		/**
		 * Create a new instance of SignatureFragment associated with a question specified by key.
		 */
		fun create(key: String): SignatureFragment {
			return withKey(
				SignatureFragment(),
				key
			) as SignatureFragment
		}
		
	}
	
	// TODO Provide an interface for more flexible storage of bitmap?
	// TODO In any case, we can probably make these fields configurable?
	private val permissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		// From Android Q on only read access is listed; below Q write access is added, and
		// hasPermissions requires every entry to be granted.
		arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
	}
	else {
		arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
	}
	
	/**
	 * Parent job of storeImageScope; cancelling it in onDestroy stops a save coroutine still
	 * running.
	 */
	private val storeImageTask = Job()
	private val storeImageScope = CoroutineScope(Dispatchers.Main + storeImageTask)
	/**
	 * The same storeImageRunnable instance is posted and removed on this handler, which is what
	 * lets removeCallbacks cancel a pending save.
	 */
	private val handler = Handler(Looper.getMainLooper())

	override fun onInitialised() {
		if (activity is SignatureCallbacks) {
			// Remember the parent activity so it can be notified when a signature is started or finished.
			mSignatureCallbacks = activity as SignatureCallbacks
		} else {
			throw ClassCastException("Activity must implement SignatureCallbacks")
		}
	}

	override fun getItemViewId(): Int = R.layout.fragment_signature

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		val queryText = view.findViewById<TextView>(android.R.id.title)
		queryText.text = question.text
		queryText.movementMethod = ScrollingMovementMethod()
		val signatureLayout = requireView().findViewById<FrameLayout>(R.id.signatureLayout)
		signatureLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
			override fun onLayoutChange(
				v: View,
				left: Int,
				top: Int,
				right: Int,
				bottom: Int,
				oldLeft: Int,
				oldTop: Int,
				oldRight: Int,
				oldBottom: Int
			) {
				val oldHeight = oldBottom - oldTop
				val oldWidth = oldRight - oldLeft
				// Once the question is completed the listener unregisters itself; until then,
				// growth in either dimension (say width 400 to 800) wipes the unfinished drawing,
				// while shrinking keeps it.
				if (isCompleted()) {
					requireView().findViewById<FrameLayout>(R.id.signatureLayout).removeOnLayoutChangeListener(this)
				} else {
					if (oldHeight < v.height || oldWidth < v.width) {
						requireView().findViewById<SignatureView>(R.id.signatureView).clearCanvas()
					}
				}
			}
		})
		requireView().findViewById<SignatureView>(R.id.signatureView).setSignatureCallbacks(object: SignatureCallbacks {
			override fun onSignatureStarted() {
				mSignatureCallbacks.onSignatureStarted()
				// Strokes drawn less than 500 ms apart keep cancelling the previous post, so they
				// end in a single save.
				handler.removeCallbacks(storeImageRunnable)
			}

			override fun onSignatureFinished() {
				mSignatureCallbacks.onSignatureFinished()
				tryToStoreSignatureImage()
			}
		})
		getResponseUri()?.let {
			mCurrentPhotoUri = it
			try {
				// The decoded bitmap is copied as mutable ARGB_8888 so the signature view can draw
				// on it; a missing file is only logged and leaves the canvas empty.
				val bm = MediaStore.Images.Media.getBitmap(requireContext().contentResolver, it).copy(Bitmap.Config.ARGB_8888, true)
				requireView().findViewById<SignatureView>(R.id.signatureView).setBitmap(bm)
				requireView().findViewById<SignatureView>(R.id.signatureView).setEnableSignature(false)
				showClearButton()
			}
			catch (e: FileNotFoundException) {
				e.printStackTrace()
			}
		}
		requireView().findViewById<Button>(R.id.btnClear).setOnClickListener {
			// The pending save is removed first so an emptied canvas is not stored afterwards.
			handler.removeCallbacks(storeImageRunnable)
			requireView().findViewById<SignatureView>(R.id.signatureView).clearCanvas()
			requireView().findViewById<SignatureView>(R.id.signatureView).setEnableSignature(true)
			mCurrentPhotoUri?.also {
				deleteFile(it)
			}
			mCurrentPhotoUri = null
			setResponse("")
			requireView().findViewById<Button>(R.id.btnClear).visibility = View.INVISIBLE
		}
	}
	
	/**
	 * Accepts three response formats: a JSON array of ImageProps whose first entry is used, a
	 * single ImageProps object when array parsing throws JsonParseException, or otherwise a plain
	 * file path turned into a file URI; null without a response.
	 */
	private fun getResponseUri(): Uri? {
		var result: Uri? = null
		responseValue?.also { value ->
			try {
				result = Uri.parse(
					ImageProps.parseArray(gson, value).first().uri)
			}
			catch (e: JsonParseException) {
				ImageProps.parse(gson, value)?.let {
					result = Uri.parse(it.uri)
				} ?: run { result = Uri.fromFile(File(value)) }
			}
		}
		return result
	}

	private fun showClearButton() {
		requireView().findViewById<Button>(R.id.btnClear).visibility = View.VISIBLE
	}
	
	/**
	 * requireView throws once the view is gone, which is why onDestroyView removes this runnable.
	 */
	private val storeImageRunnable = Runnable {
		showClearButton()
		storeImage()
	}
	
	private fun storeImage() {
		// The bitmap is read from the view on the main thread before the coroutine switches to IO.
		val bm = requireView().findViewById<SignatureView>(R.id.signatureView).getSignatureBitmap()
		storeImageScope.launch {
			withContext(Dispatchers.IO) {
				// Deleting the old entry before inserting keeps one stored image per response.
				mCurrentPhotoUri?.also {
					deleteFile(it)
				}
				mCurrentPhotoUri = storeImage(bm)
			}
			// Runs back on the main dispatcher once the IO block has finished.
			writeResult()
		}
		
	}
	
	/**
	 * Stores the path as the response with a one-element ImageProps array as extra data, the form
	 * getResponseUri reads first; nothing is written when the URI resolves to no path.
	 */
	override fun writeResult() {
		mCurrentPhotoUri?.let {uri ->
			FileUtils.getPath(requireContext(), uri)?.also {path ->
				setResponse(path, "[${ImageProps(uri.toString(), path).toJson()}]")
			}
		}
	}

	private fun tryToStoreSignatureImage() {
		permissionHandler.setRequestPermissionListener(this)
		if (hasPermissions()) {
			scheduleStoreImage()
		} else {
			// Request code 4 has to match the check in onRequestPermission.
			permissionHandler.requestPermission(permissions, 4)
		}
	}
	
	private fun scheduleStoreImage() {
		handler.postDelayed(storeImageRunnable, 500)
	}
	
	override fun onDestroy() {
		storeImageTask.cancel()
		super.onDestroy()
	}

	private fun hasPermissions(): Boolean {
		for (permission in permissions) {
			if (!permissionHandler.hasPermission(permission)) return false
		}
		return true
	}

	override fun onRequestPermission(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray
	) {
		if (requestCode == 4
			&& grantResults.isNotEmpty()
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Re-entering tryToStoreSignatureImage checks every permission again before scheduling
			// the save.
			tryToStoreSignatureImage()
		}
	}
	
	override fun onDestroyView() {
		handler.removeCallbacks(storeImageRunnable)
		super.onDestroyView()
	}

	internal fun storeImage(inImage: Bitmap): Uri {
		// Locale.US keeps the digits of the Signature_ title ASCII whatever the device locale.
		val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
		val bytes = ByteArrayOutputStream()
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
		val f = Environment.getExternalStorageDirectory()
		if (f != null) {
			var path = File(f, "DCIM/Camera")
			if (!path.exists())
				path.mkdirs()
			path = File(f, "Pictures")
			if (!path.exists())
				path.mkdirs()
		}
		// The string returned by insertImage is parsed into the URI that deleteFile later removes.
		return Uri.parse(MediaStore.Images.Media.insertImage(requireContext().contentResolver, inImage,"Signature_${timeStamp}", null))
	}

	internal fun deleteFile(uri: Uri) {
		try {
			// Failures are logged and swallowed so a failed delete does not stop a save or a
			// clear.
			requireContext().contentResolver.delete(uri, null, null)
		}
		catch (e: Exception) {
			e.printStackTrace()
		}
	}
}
