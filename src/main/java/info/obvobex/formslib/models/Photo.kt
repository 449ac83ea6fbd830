/*
 * Holds thumbnail and full-size photo URLs, named thumb and full in JSON, and passes them through
 * a Parcel.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Photo(
	@field:SerializedName("thumb") val thumbnailUrl: String?,
	@field:SerializedName("full") val photoUrl: String?
) : Parcelable {
	override fun describeContents():Int = 0

	override fun writeToParcel(out: Parcel, flags: Int) {
		out.writeString(thumbnailUrl)
		out.writeString(photoUrl)
	}

	/**
	 * Reads both strings in the order writeToParcel wrote them; either may be null.
	 */
	class Creator : Parcelable.Creator<Photo> {
		override fun createFromParcel(parcel: Parcel) = Photo(parcel.readString(), parcel.readString())

		override fun newArray(size: Int) = arrayOfNulls<Photo>(size)
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<Photo> = Creator()
	}
}
