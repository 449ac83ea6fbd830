/*
 * Holds a POI group (id, name, color string and deactivation flag) and writes it to a Parcel.
 * createFromParcel reads the four fields back in exactly the order writeToParcel writes them.
 */
package info.obvobex.lib.pois.network

import android.os.Parcel
import android.os.Parcelable

data class ApiPoiGroup(
        var id: Long = 0,
        var name: String,
        var color: String,
        val deactivated: Int
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeLong(id)
        writeString(name)
        writeString(color)
        writeInt(deactivated)
        // Unit makes the expression body return Unit, which the override needs.
        Unit
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ApiPoiGroup> = object : Parcelable.Creator<ApiPoiGroup> {
            override fun createFromParcel(parcel: Parcel): ApiPoiGroup =
                    ApiPoiGroup(
                            parcel.readLong(),
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readInt()
                    )

            override fun newArray(size: Int): Array<ApiPoiGroup?> = arrayOfNulls(size)
        }
    }
}
