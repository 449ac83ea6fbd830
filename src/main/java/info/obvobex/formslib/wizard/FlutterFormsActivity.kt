package info.obvobex.formslib.wizard

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.util.TypedValue
import android.widget.Toast

import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

import com.google.gson.Gson
import com.scanlibrary.ScanActivity

import info.obvobex.formslib.R
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormResponseJson
import info.obvobex.formslib.repository.FormsModule
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.formslib.utils.ImageUtils

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Hosts the Flutter forms UI and bridges it to the native side over a method channel.
 */
class FlutterFormsActivity : FlutterActivity() {
    lateinit var channel: MethodChannel
    /**
     * Stays null unless the application implements FormsModule, and every repository call below
     * uses ?. so saves are then skipped.
     */
    private var formsRepository: FormsRepository?=null
    lateinit var survey: FormDef
    /**
     * Reply for a scan-document call, kept until onActivityResult answers it; a second scan
     * request before that overwrites the first.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Id returned by the repository for this form's saved progress, passed back on later saves so
     * they reuse it.
     */
    private var pendingFormId: Long? = null
    /** The form-fill payload built in onCreate, sent again when Flutter asks with init. */
    private var formFillJson: String? = null
    /**
     * Serializes the repository saves so a form-in-progress save and the final form-result save
     * never overlap, and each save sees the pendingFormId set by the one before.
     */
    private val saveMutex = Mutex()

    companion object {
        const val CHANNEL = "info.obvobex.forms.channel"
        private const val REQUEST_SCAN_DOCUMENT = 200
    }

    private fun initRepo() {
        var app = this.application
        // Only an application implementing FormsModule supplies a repository.
        if (app is FormsModule) {
            formsRepository = app.formsRepository
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v("FlutterFormsActivity", "onCreate")
        super.onCreate(savedInstanceState)
        initRepo()


        Log.v("FlutterFormsActivity", "onCreate 2")
        val extras = intent.extras
        val surveyCandidate = extras?.getParcelable<FormDef?>("extra_form")
        val phone=extras?.getParcelable<ExternalPhone?>("extra_external_phone")
        val email=extras?.getString("extra_contact_email")
        val respAsString=extras?.getString("extra_responses")
        // getInt already gives 0 for a missing key; the elvis covers a null extras bundle.
        val currentPage=extras?.getInt("extra_current_page")?:0
        // A form definition is required. Without one the activity shows a toast and closes, and
        // survey stays unassigned.
        if (extras != null && surveyCandidate != null) {
            this.survey = surveyCandidate
            val colorPrimary = toHexColor(fetchColor(R.attr.colorPrimary))
            val colorAccent = toHexColor(fetchColor(R.attr.colorAccent))
            val colorWhite = toHexColor(Color.WHITE)
            val formExec = FormExecution(colorPrimary, colorAccent, colorWhite, survey, phone, email, respAsString, currentPage)
            val respGson = Gson().toJson(formExec, FormExecution::class.java)
            formFillJson = respGson
            // Pushes the payload right away; the same string is kept in formFillJson so the init
            // handler can send it again when Flutter asks.
            channel.invokeMethod("form-fill", respGson)
        } else {
            Toast.makeText(this, "No survey passed", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Keeps only the RGB bits and drops alpha, e.g. 0xFF3F51B5 becomes "#3F51B5" and Color.WHITE
     * becomes "#FFFFFF".
     */
    private fun toHexColor(color: Int): String = String.format("#%06X", 0xFFFFFF and color)

    @ColorInt
    private fun fetchColor(@AttrRes colorAttr: Int): Int {
        val typedValue = TypedValue()
        // Reads the single requested attribute at index 0, falling back to 0 when it has no color,
        // and recycles the TypedArray before returning.
        obtainStyledAttributes(typedValue.data, intArrayOf(colorAttr)).run {
            val background = getColor(0, 0)
            recycle()
            return background
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        channel = MethodChannel(flutterEngine.dartExecutor, CHANNEL)
        channel.setMethodCallHandler { call, result ->
            Log.v("FlutterFormsActivity", "Received method" + call.method)
            when (call.method) {
                "init" -> {
                    Log.v("FlutterFormsActivity", "Sending object to Flutter")
                    // Sends the same FormExecution payload as onCreate, with colors, contact
                    // data, saved responses and page.
                    channel.invokeMethod("form-fill", formFillJson)
                    result.success(true)
                }
                "scan-document" -> {
                    Log.v("FlutterFormsActivity", "Request to scan document from Flutter: ${call.arguments}")
                    // No reply is sent here; onActivityResult completes this result once the
                    // scanner returns.
                    pendingResult = result
                    val scanIntent = Intent(this, ScanActivity::class.java)
                    scanIntent.putExtra("selectContent", 4)
                    startActivityForResult(scanIntent, REQUEST_SCAN_DOCUMENT);
                }
                "form-result" -> {
                    val respAsString = call.arguments as String
                    Log.v("FlutterFormsActivity", "Received form results from Flutter: ${respAsString}")
                    val extras = intent.extras
                    val workid = extras?.getString("extra_work_id")
                    val clientId = extras?.getString("extra_client_id")
                    val user = extras?.getString("extra_user")
                    val loc = extras?.getParcelable<Location?>("extra_location")
                    Log.v("FlutterFormsActivity", "workId: $workid clientId: $clientId user: $user location: $loc")
                    // Throws on malformed JSON before anything is saved or returned.
                    val jsonObject = JSONObject(respAsString)
                    // Gives 0 when the key is missing and null only when there are no extras.
                    val jobId=intent.extras?.getLong("extra_job_id")
                    // Saves the unenriched response with page 0 and the flag true. The launch is
                    // not awaited, and MainScope is not cancelled by finish(), so the save can
                    // still run after the activity closes.
                    MainScope().launch {
                        val jsonResponse = FormResponseJson(jsonObject).toString()
                        saveMutex.withLock {
                            withContext(Dispatchers.IO) { formsRepository?.storeFormInProgress(survey.id, survey.title, jsonResponse, 0, jobId, System.currentTimeMillis(), true, pendingFormId) }
                        }
                    }

                    // The returned responses, unlike the saved copy, carry the work id, client,
                    // user, location and image properties added by the FormResponseJson builder
                    // calls.
                    val resultIntent = Intent()
                        .putExtra("extra_form", survey)
                        .putExtra(
                            "extra_responses",
                            FormResponseJson(JSONObject(respAsString)).addWorkId(workid).addClient(clientId).addUser(user).addGps(loc).addImageProps(this).toString()
                        )
                        .putExtra("id", survey.id)
                        .putExtra("name", survey.title)
                        .putExtra("timestamp", System.currentTimeMillis())
                    setResult(Activity.RESULT_OK, resultIntent)
                    result.success(true)
                    finish()
                }
                "form-cancel" -> {
                    Log.v("FlutterFormsActivity", "Form canceled from Flutter: ${call.arguments}")
                    setResult(Activity.RESULT_CANCELED)
                    result.success(true)
                    finish()
                }
                "form-in-progress" -> {
                    val str = call.arguments as String
                    val jsonObject = JSONObject(str)

                    val extras = intent.extras
                    val jobId=extras?.getLong("extra_job_id")
                    // Throws if Flutter's payload lacks current_page, so the progress save is
                    // skipped.
                    val currentPage= jsonObject.getInt("current_page")
                    Log.d("form-in-progress", "JSON string: $jsonObject")
                    MainScope().launch {
                        val jsonResponse = FormResponseJson(jsonObject).toString()
                        saveMutex.withLock {
                            withContext(Dispatchers.IO) {
                                // Same call as the final save except the real current page and the
                                // flag false.
                                formsRepository?.storeFormInProgress(
                                    survey.id,
                                    survey.title,
                                    jsonResponse,
                                    currentPage,
                                    jobId,
                                    System.currentTimeMillis(),
                                    false,
                                    pendingFormId
                                )
                            }?.let { if (it != 0L) pendingFormId = it }
                        }
                    }
                    // Flutter gets its reply before the background save finishes.
                    result.success(true)
                }
                else -> {
                    // This branch, like scan-document, gives Flutter no success reply right away.
                    result.notImplemented()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes go straight to the superclass.
        if (requestCode == REQUEST_SCAN_DOCUMENT) {
            val bundle = data?.getExtras();
            if (resultCode == Activity.RESULT_OK && bundle != null) {

                // The as? cast gives null when the extra is missing or not a Uri.
                val scannedUri = bundle.getParcelable<Parcelable>("scannedResult") as? Uri;

                // When the scan returns something other than a Uri, or is cancelled, the pending
                // result is answered with null below.
                scannedUri?.also {
                    val realPath = ImageUtils.getRealPathFromUri(this, it)
                    pendingResult?.success(realPath)
                    // Cleared so the null reply below is skipped once a path has been sent.
                    pendingResult = null
                }
            }
            pendingResult?.success(null)
            pendingResult = null
        }
        // Called for every request code, including the scan request handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
