/*
 * Shows a question's text and its recorded answer, and on a button tap gets camera permission
 * through the shared permission handler before starting a ZXing scan; a non-empty scan result is
 * displayed and stored with setResponse. The fragment registers itself as the permission listener
 * before asking, so a grant for request code 3 calls captureQRCode again and starts the scan.
 * Detaching clears the listener. A qrValue string is carried across saved instance state.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.model.RequestPermissionListener

open class QRScanFragment : BaseFragment(), RequestPermissionListener {

    private var qrValue: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads back the value that onSaveInstanceState wrote under QR_VALUE, if any.
        savedInstanceState?.let { bundle ->
            qrValue = bundle.getString(QR_VALUE)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        qrValue?.let { outState.putString(QR_VALUE, it) }
    }

    override fun getItemViewId(): Int {
        return R.layout.fragment_page_qr
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleView = view.findViewById(android.R.id.title) as TextView
        titleView.text = question.text ?: ""
        titleView.movementMethod = ScrollingMovementMethod()

        // A non-empty stored response is shown; a null or empty one shows the "..." placeholder.
        val responseText = responseValue
        if (!TextUtils.isEmpty(responseText)) {
            requireView().findViewById<TextView>(R.id.txtScanValue).text = responseText
        } else {
            requireView().findViewById<TextView>(R.id.txtScanValue).text = "..."
        }

        requireView().findViewById<Button>(R.id.scanButton).setOnClickListener {
            captureQRCode()
        }
    }


    override fun onDetach() {
        super.onDetach()
        permissionHandler.setRequestPermissionListener(null)
    }

    override fun onRequestPermission(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Request code 3 is the one captureQRCode uses for the camera; other codes are ignored.
        when (requestCode) {
            // camera permission request
            3 -> {
                // An empty grantResults array, which Android returns when the request is
                // interrupted, is treated like a denial, and a denial does nothing.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    captureQRCode()
                }
            }
        }
    }

    private fun captureQRCode() {
        // Set before the permission check so that the result callback reaches this fragment.
        permissionHandler.setRequestPermissionListener(this)
        if (!permissionHandler.hasPermission(Manifest.permission.CAMERA)) {
            permissionHandler.requestPermission(arrayOf(Manifest.permission.CAMERA), 3)
        } else {
            IntentIntegrator.forSupportFragment(this)
                .setPrompt(getString(R.string.scan_qr_code))
                .setBeepEnabled(false)
                .setOrientationLocked(false)
                .initiateScan()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for request codes that are not the scanner's, so other
        // activity results pass through here unchanged.
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // A cancelled scan has null contents, so the displayed and recorded value stays as it was.
        if (result != null && result.contents != null && result.contents.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.txtScanValue).text = result.contents
            // this is the model value that we record
            setResponse(result.contents)
        }

    }



    companion object {
        private const val QR_VALUE = "qr_value"

        /**
         * One factory builds the fragment from a key and the other from a question definition;
         * both use BaseFragment helpers.
         */
        fun create(key: String): QRScanFragment {
            return BaseFragment.withKey(QRScanFragment(), key)
        }

        fun create(question: QuestionDef): QRScanFragment {
            return BaseFragment.forQuestion(QRScanFragment(), question)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
