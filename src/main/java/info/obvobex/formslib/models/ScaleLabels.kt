/*
 * Carries optional text labels for the low and high ends of a scale. Gson reads them from the keys
 * "min" and "max", and they can be passed through an Android Parcel.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ScaleLabels(
    @SerializedName("min")
    val min: String?,
    @SerializedName("max")
    val max: String?
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(min)
        parcel.writeString(max)
    }

    companion object CREATOR : Parcelable.Creator<ScaleLabels> {
        override fun createFromParcel(parcel: Parcel): ScaleLabels {
            // Both labels may be null; they are read in write order, min first.
            return ScaleLabels(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<ScaleLabels?> = arrayOfNulls(size)
    }
}
