/*
 * Parcelable latitude and longitude with a timestamp, so it can travel between Android components
 * in a Parcel.
 */
package info.obvobex.lib.jobs.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class LatestLocation(
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long
) : Parcelable
