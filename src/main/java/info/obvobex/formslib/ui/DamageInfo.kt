/*
 * Holds one damage mark (an Int level, two float coordinates, a comment and a JSON string of photo
 * entries) and lets it cross Android parcels. Photo entries are kept only as that JSON text, so
 * each add decodes it with ImageProps.parseArray, appends and encodes it again.
 */
package info.obvobex.formslib.ui

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson

import info.obvobex.formslib.models.ImageProps

data class DamageInfo(
    var level: Int,
    var xp: Float,
    var yp: Float,
    var comment: String = "",
    var photosInfo: String = ""
) : Parcelable {
    /**
     * The whole list is decoded and written back on each call, so earlier entries stay in order
     * ahead of the new one; path may be null.
     */
    fun appendPhotoInfo(uri: String, path: String?) {
        val gson = Gson()
        val current = ImageProps.parseArray(gson, photosInfo).toMutableList()
        current.add(ImageProps(uri, path))
        this.photosInfo = gson.toJson(current)
    }

    /**
     * Returns only paths, and entries whose path is null are dropped, so the result can be shorter
     * than the number of stored entries.
     */
    fun getPhotosInfo(): List<String> = ImageProps.parseArray(Gson(), photosInfo).mapNotNull { it.path }

    fun removePhotosInfo() {
        this.photosInfo = ""
    }

    /**
     * Fields must be read in the order writeToParcel writes them: one int, two floats, then
     * comment and photosInfo.
     */
    constructor(parcel: Parcel) : this(
        level = parcel.readInt(),
        xp = parcel.readFloat(),
        yp = parcel.readFloat(),
        comment = parcel.readString()!!,
        photosInfo = parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(level)
        parcel.writeFloat(xp)
        parcel.writeFloat(yp)
        parcel.writeString(comment)
        parcel.writeString(photosInfo)
    }

    override fun describeContents() = 0

    companion object {
        const val PHOTOS_INFO_NAME = "photosInfo"

        @JvmField
        val CREATOR = object : Parcelable.Creator<DamageInfo> {
            override fun createFromParcel(parcel: Parcel) = DamageInfo(parcel)

            override fun newArray(size: Int): Array<DamageInfo?> = arrayOfNulls(size)
        }
    }
}
