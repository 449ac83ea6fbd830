package info.obvobex.lib.pois.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * @property id Backend id of the group
 * @property name Name of the group
 * @property color Color of the group
 */
@Parcelize
data class ApiPoiGroup(
    var id: Long = 0L,
    var name: String,
    var color: String
) : Parcelable
