/*
 * Carries a point of interest as it arrives from the API, with Gson mapping JSON keys such as "y"
 * and "x" onto latitude and longitude, and lets it cross Android components as a Parcel.
 * writeToParcel and CREATOR.createFromParcel must handle the same fields in the same order and
 * with the same types, so any added or reordered field has to change both.
 */
package info.obvobex.lib.pois.network

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class ApiPoi(
        @SerializedName(value = "id") val id: Long,
        val name: String,
        @SerializedName(value = "y") val latitude: Double,
        @SerializedName(value = "x") val longitude: Double,
        val radius: Double = 10.0,
        @SerializedName(value = "is_round") val isRound: Int = 1,
        @SerializedName(value = "group_id") val groupId: Long = 0,
        val corners: String,
        val area: Double,
        val deactivated: Int,
        @SerializedName(value = "remote_id") val remoteId: String?,
        val contact: String?,
        val useAsAddress: Boolean?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeLong(id)
        writeString(name)
        writeDouble(latitude)
        writeDouble(longitude)
        writeDouble(radius)
        writeInt(isRound)
        writeLong(groupId)
        writeString(corners)
        writeDouble(area)
        writeInt(deactivated)
        writeString(remoteId)
        // remoteId and contact may be null here; createFromParcel reads them back with plain
        // readString, so null survives the round trip.
        writeString(contact)
        // A presence flag is written first; the value follows only when present
        if (useAsAddress == null) {
            writeInt(0)
        } else {
            writeInt(1)
            // The encoding is null -> [0], true -> [1, 1], false -> [1, 0].
            writeInt(if (useAsAddress) 1 else 0)
        }
        // Unit makes the expression body return Unit, which the override signature requires.
        Unit
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ApiPoi> = object : Parcelable.Creator<ApiPoi> {
            override fun createFromParcel(parcel: Parcel): ApiPoi =
                    ApiPoi(
                            parcel.readLong(),
                            parcel.readString()!!,
                            parcel.readDouble(),
                            parcel.readDouble(),
                            parcel.readDouble(),
                            parcel.readInt(),
                            parcel.readLong(),
                            parcel.readString()!!,
                            parcel.readDouble(),
                            parcel.readInt(),
                            parcel.readString(),
                            parcel.readString(),
                            if (parcel.readInt() == 0) null else parcel.readInt() != 0
                    )

            override fun newArray(size: Int): Array<ApiPoi?> = arrayOfNulls(size)
        }
    }
}
