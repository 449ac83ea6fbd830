package info.obvobex.mapskit.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.api.HuaweiApiAvailability

/**
 * Picks between Huawei and Google mobile services once per process; an explicit preference is
 * persisted and wins over detection on later launches.
 */
class CheckServiceAvailable {
    companion object {
        var distributeType: DistributeType? = null

        private const val PREFERRED_DISTRIBUTE_TYPE = "preferredDistributeType"

        fun setPreferredDistributeType(context: Context, type: DistributeType) {
            // Updates the in-memory value too, so getAvailableService returns the new type without
            // rereading preferences.
            distributeType = type
            val prefs: SharedPreferences = context.getSharedPreferences(
                context.applicationContext.packageName,
                Context.MODE_PRIVATE,
            )

            prefs.edit()
                .putString(PREFERRED_DISTRIBUTE_TYPE, type.name)
                .apply()
        }

        private fun loadFromPrefs(context: Context): DistributeType? {
            val prefs: SharedPreferences = context.getSharedPreferences(
                context.applicationContext.packageName,
                Context.MODE_PRIVATE,
            )

            val value = prefs.getString(PREFERRED_DISTRIBUTE_TYPE, null)
            // valueOf throws IllegalArgumentException if the stored name no longer matches an enum
            // constant, for example after a rename.
            return value?.let { DistributeType.valueOf(it) }
        }

        private fun detectAvailableService(context: Context): DistributeType {
            val huaweiCheck: Int = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context)
            // Huawei is checked first, so a device offering both services resolves to
            // HUAWEI_SERVICES.
            return when {
                huaweiCheck == ConnectionResult.SUCCESS ->    //Check if Huawei Mobile Services is available, use Huawei Map API, location service or other mobile services provided by Huawei

                    DistributeType.HUAWEI_SERVICES
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS -> {
                    //Check if Google Play Services is available, use Google Map API, location service or other mobile services provided by Google
                    DistributeType.GOOGLE_SERVICES
                }
                else -> {
                    DistributeType.GOOGLE_SERVICES // Default to Google for GMS-less devices
                }
            }
        }

        /**
         * The first call caches the result in distributeType; later calls never re-detect unless
         * setPreferredDistributeType changes it.
         */
        fun getAvailableService(context: Context): DistributeType {
            if (distributeType == null) {
                distributeType = loadFromPrefs(context) ?: detectAvailableService(context)
            }
            // Unreachable fallback in practice, since the branch above always assigns a non-null
            // value.
            return distributeType ?: DistributeType.GOOGLE_SERVICES
        }
    }
}
