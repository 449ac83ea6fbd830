/*
 * Builds and fires a request to open ScanIdActivity for a result, from an activity, a platform
 * fragment or an AndroidX fragment. The caller picks the host through one of the companion
 * factories, may set the scan type and request code with chained setters, and then calls execute.
 * The constructors are private, so the host is fixed when the builder is created.
 */
package info.obvobex.formslib.ui

import android.app.Activity
import android.app.Fragment

import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.startActivityForResult

class ScanIdBuilder {
    enum class ScanType { GT, SV }

    /**
     * If the setters are not called, the request code is REQUEST_CODE and the scan type is GT.
     */
    private var requestCode = REQUEST_CODE
    private var scanType = ScanType.GT
    private var activity: Activity? = null
    private var fragment: Fragment? = null
    private var supportFragment: androidx.fragment.app.Fragment? = null

    private constructor(activity: Activity) {
        this.activity = activity
    }

    private constructor(fragment: Fragment) {
        this.fragment = fragment
    }

    private constructor(fragment: androidx.fragment.app.Fragment) {
        this.supportFragment = fragment
    }

    fun scanType(type: ScanType): ScanIdBuilder {
        this.scanType = type
        return this
    }

    fun requestCode(code: Int): ScanIdBuilder {
        this.requestCode = code
        return this
    }

    /**
     * The scan type is passed to the activity as the string extra extra_scan_type. Each
     * constructor sets exactly one host field, so the ?: chain tries the platform fragment, then
     * the support fragment, then the activity, and launches from whichever one is set.
     */
    fun execute() {
        val scanType = if (this.scanType == ScanType.GT) "scan_type_gt" else "scan_type_sv"
        fragment?.startActivityForResult<ScanIdActivity>(requestCode, "extra_scan_type" to scanType)
            ?: run {
                supportFragment?.startActivityForResult<ScanIdActivity>(
                    requestCode,
                    "extra_scan_type" to scanType
                ) ?: run {
                    activity?.startActivityForResult<ScanIdActivity>(
                        requestCode, "extra_scan_type" to scanType
                    )
                }
            }
    }

    companion object {
        private const val REQUEST_CODE = 11

        fun forActivity(activity: Activity) = ScanIdBuilder(activity)

        fun forFragment(fragment: Fragment) = ScanIdBuilder(fragment)

        fun forSupportFragment(supportFragment: androidx.fragment.app.Fragment) = ScanIdBuilder(supportFragment)
    }
}
