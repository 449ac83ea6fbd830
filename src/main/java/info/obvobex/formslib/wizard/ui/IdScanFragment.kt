/*
 * Wizard page that answers an ID question by scanning a document. The question's subtype picks
 * both the label shown and the scanner used: the ScanIdBuilder screen for gt_id and sv_id, and a
 * zxing PDF417 scan for every other subtype. A tap on the scan button first obtains the camera
 * permission through the shared permissionHandler, and a grant re-enters the same click path.
 * Scanner results return through onActivityResult, keyed by request code. They are parsed into a
 * display text and a stored value, written with setResponse, and mirrored into the txtScanValue
 * view.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.integration.android.IntentIntegrator

import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.ids.CRID
import info.obvobex.formslib.models.ids.DriverLicenseGT
import info.obvobex.formslib.ui.ScanIdBuilder
import info.obvobex.formslib.utils.IdParser
import info.obvobex.formslib.wizard.model.RequestPermissionListener

class IdScanFragment : BaseFragment(), RequestPermissionListener {

    /**
     * Carried across recreation through the VALUE key in onCreate and onSaveInstanceState.
     */
    private var scanValue: String? = null

    companion object {
        private const val VALUE = "id_value"
        /**
         * These request codes let onActivityResult tell the ScanIdBuilder result (1) from the
         * PDF417 result (2); the camera permission request uses the separate literal 3.
         */
        private const val REQUEST_SCAN_ID = 1
        private const val REQUEST_SCAN_PDF417 = 2

        /**
         * Both factories cast the result of the BaseFragment helpers back to IdScanFragment; one
         * builds the page from a key, the other from a QuestionDef.
         */
        fun create(key: String) = withKey(
            IdScanFragment(),
            key
        ) as IdScanFragment

        fun create(question: QuestionDef) = forQuestion(
            IdScanFragment(),
            question
        ) as IdScanFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            scanValue = it.getString(VALUE)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is written when scanValue is null, so onCreate then reads null back.
        scanValue?.let { outState.putString(VALUE, it) }
    }

    override fun getItemViewId() = R.layout.fragment_page_id_scan

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(view.findViewById<TextView>(android.R.id.title)) {
            text = question.text
            movementMethod = ScrollingMovementMethod()
        }

        // A null or unknown subtype gets the Guatemalan ID label, but the click handler sends it
        // to the PDF417 scanner.
        view.findViewById<TextView>(R.id.subtype).text = when (question.subtype) {
            "gt_id" -> getString(R.string.id_gt)
            "gt_license" -> getString(R.string.driver_license_gt)
            "cr_id" -> getString(R.string.id_cr)
            "sv_id" -> getString(R.string.id_sv)
            else -> getString(R.string.id_gt)
        }
        // Shows the stored answer when the page is reopened. TextUtils.isEmpty treats null and ""
        // alike, so both show the "..." placeholder.
        if (!TextUtils.isEmpty(responseDisplay)) {
            view.findViewById<TextView>(R.id.txtScanValue).text = responseDisplay
        } else {
            view.findViewById<TextView>(R.id.txtScanValue).text = "..."
        }
        view.findViewById<Button>(R.id.scanButton).setOnClickListener {
            handleScanCodeClick()
        }
    }

    private fun handleScanCodeClick() {
        // The listener is registered on every click so the permission result is routed back to
        // onRequestPermission here.
        permissionHandler.setRequestPermissionListener( this)
        if (!permissionHandler.hasPermission(Manifest.permission.CAMERA)) {
            // Code 3 must match the check in onRequestPermission. The return stops the scan until
            // the user answers, and a grant re-enters this method.
            permissionHandler.requestPermission(
                arrayOf(Manifest.permission.CAMERA),
                3
            )
            return
        }
        // gt_id and sv_id go to the ScanIdBuilder screen; cr_id, gt_license and any other subtype
        // go to the PDF417 scanner.
        when (question.subtype) {
            "gt_id" -> {
                // Read Guatemalan ID (cedula).
                readCodeWithMLKit()
            }
            "cr_id" -> {
                // Read Costa Rican Id.
                capturePDF417Code()
            }
            "sv_id" -> {
                // Salvadoran IDs share the ScanIdBuilder path; readCodeWithMLKit picks the SV scan
                // type for them.
                readCodeWithMLKit()
            }
            "gt_license" -> {
                // Read Guatemalan Driver License (licencia).
                capturePDF417Code()
            }
            else -> {
                // Read Guatemalan ID (cedula).
                capturePDF417Code()
            }
        }
    }

    private fun readCodeWithMLKit(){
        // Any subtype other than the Guatemalan ID is scanned as a Salvadoran ID
        val scanType = if(question.subtype == "gt_id") ScanIdBuilder.ScanType.GT else ScanIdBuilder.ScanType.SV
        // The result comes back to this fragment's onActivityResult under REQUEST_SCAN_ID.
        ScanIdBuilder.forSupportFragment(this)
            .scanType(scanType)
            .requestCode(REQUEST_SCAN_ID)
            .execute()
    }

    override fun onRequestPermission(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if( requestCode == 3){
            // Only the first result is checked because only CAMERA was requested; 0 is
            // PackageManager.PERMISSION_GRANTED. A denial does nothing, so the user must tap
            // again.
            if(grantResults.isNotEmpty() && grantResults[0] == 0)
                handleScanCodeClick()
        }
    }

    private fun capturePDF417Code() {
        // Restricts decoding to PDF417, turns off the beep and lets the scan screen rotate; the
        // custom request code routes the answer to the REQUEST_SCAN_PDF417 branch.
        IntentIntegrator.forSupportFragment(this)
            .setDesiredBarcodeFormats(BarcodeFormat.PDF_417.name)
            .setPrompt(getString(R.string.scan_qr_code))
            .setBeepEnabled(false)
            .setOrientationLocked(false)
            .setRequestCode(REQUEST_SCAN_PDF417)
            .initiateScan()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_SCAN_ID -> {
                if(resultCode == Activity.RESULT_OK){
                    // A missing intent or extra becomes "", which the blank check drops, so the
                    // previous answer stays untouched.
                    val scannedText = data?.getStringExtra("scanned_id") ?: ""
                    if(scannedText.isNotBlank()) {
                        // When IdParser recognises the text, its display and value are stored
                        // separately. Otherwise the raw text is both shown and saved through the
                        // one-argument setResponse.
                        IdParser.parseResult(scannedText)?.let {
                            // view is null if the result arrives after the view was destroyed; the
                            // text update is then skipped, but the response is still stored.
                            view?.findViewById<TextView>(R.id.txtScanValue)?.text = it.responseDisplay
                            setResponse(it.responseDisplay, it.responseValue)
                        } ?: run {
                            view?.findViewById<TextView>(R.id.txtScanValue)?.text = scannedText
                            setResponse(scannedText)
                        }
                    }
                }
            }
            REQUEST_SCAN_PDF417 -> {
                // IntentIntegrator.REQUEST_CODE is passed instead of requestCode because
                // parseActivityResult only parses when the code equals its own default; the when
                // branch has already matched the custom code.
                val scanResults = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data)
                Log.d("CRID", "scanResults: $scanResults")
                // A cancelled scan yields null or empty contents and is ignored with no message;
                // only a decoded result in a format other than PDF417 shows the error toast.
                if (scanResults != null && scanResults.contents != null && scanResults.contents.isNotEmpty()) {
                    if (scanResults.formatName == BarcodeFormat.PDF_417.name) {
                        val str = scanResults.contents
                        // Only cr_id and gt_license are parsed here; any other subtype that
                        // reached the PDF417 scanner leaves the answer unchanged.
                        when (question.subtype) {
                            "cr_id" -> {
                                // ISO-8859-1 turns each character up to U+00FF into one byte of
                                // the same value, so CRID.parse receives the byte values behind
                                // the decoded string.
                                CRID.parse(str.toByteArray(Charsets.ISO_8859_1))?.let {
                                    view?.findViewById<TextView>(R.id.txtScanValue)?.text = it.id
                                    // The ID number is shown, while the parsed object's toString()
                                    // is kept as the stored value.
                                    setResponse(it.id, it.toString())
                                } ?: run {
                                    Toast.makeText(
                                        requireActivity(),
                                        R.string.error_reading_pdf417_code,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                            "gt_license" -> {
                                // The licence is parsed from the text as it is; its document
                                // number is displayed and its full toString() is stored.
                                DriverLicenseGT.parse(str)?.let {
                                    view?.findViewById<TextView>(R.id.txtScanValue)?.text = it.documentNumber
                                    setResponse(it.documentNumber, it.toString())
                                } ?: run {
                                    Toast.makeText(
                                        requireActivity(),
                                        R.string.error_reading_pdf417_code,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    } else {
                        Toast.makeText(
                            requireActivity(),
                            R.string.error_reading_pdf417_code,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Only delegates to the superclass; no field in this class holds a view reference.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
