/*
 * Each edit reruns the IdParser check for the type read in onCreate and toggles the Accept button
 * and the status text together, so Accept is enabled exactly when the current text matches. The
 * result intent carries the text unchanged, and any exit other than Accept leaves RESULT_CANCELED.
 */
package info.obvobex.formslib.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import info.obvobex.formslib.R
import info.obvobex.formslib.utils.IdParser

/**
 * Reads the machine readable zone of a Guatemalan or Salvadoran ID (extra "extra_scan_type":
 * "scan_type_gt" or "scan_type_sv"). No text recognition library is served here, so the three MRZ
 * lines are entered in a text field; once they match the ID type they are returned as
 * "scanned_id".
 */
class ScanIdActivity : AppCompatActivity() {

    private var scanType = SCAN_TYPE_GT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_id)
        // Set first so that leaving by back, or any other way, returns RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED)
        // A missing extra means GT, and any value other than SV is also checked as GT.
        scanType = intent.getStringExtra(EXTRA_SCAN_TYPE) ?: SCAN_TYPE_GT
        supportActionBar?.setTitle(if (scanType == SCAN_TYPE_SV) R.string.id_sv else R.string.id_gt)

        val scannedText = findViewById<EditText>(R.id.edtScannedText)
        val status = findViewById<TextView>(R.id.txtScanStatus)
        val accept = findViewById<Button>(R.id.btnAccept)
        // Disabled until the first edit matches, since the watcher only runs on changes.
        accept.isEnabled = false
        scannedText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val matches = matches(s?.toString())
                accept.isEnabled = matches
                status.setText(if (matches) R.string.forms_scan_id_found else R.string.forms_scan_id_hint)
            }
        })
        accept.setOnClickListener {
            // The text is returned as entered, line breaks included, and is not parsed here.
            setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_SCANNED_ID, scannedText.text.toString()))
            finish()
        }
    }

    /**
     * Picks the SV or GT check by scanType; IdParser decides what matches.
     */
    private fun matches(text: String?): Boolean =
        if (scanType == SCAN_TYPE_SV) IdParser.matchesSV(text) else IdParser.matchesGT(text)

    companion object {
        const val EXTRA_SCAN_TYPE = "extra_scan_type"
        const val SCAN_TYPE_GT = "scan_type_gt"
        const val SCAN_TYPE_SV = "scan_type_sv"
        const val RESULT_SCANNED_ID = "scanned_id"
    }
}
