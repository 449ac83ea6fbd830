/*
 * Wraps a Poi with a distance and an optional PoiGroup so the three can travel through an Android
 * Parcel. writeToParcel writes poi, distance and group in that order, and CREATOR reads them back
 * in the same order, so the two sides must change together.
 */
package info.obvobex.startrackwebservices.forms

import android.os.Parcel
import android.os.Parcelable

import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup

class PoiListItem(val poi: Poi, val distance: Int, val group: PoiGroup?): Parcelable{

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(poi, flags)
        parcel.writeInt(distance)
        parcel.writeParcelable(group, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PoiListItem> = object: Parcelable.Creator<PoiListItem>{
            override fun createFromParcel(parcel: Parcel): PoiListItem
                    = PoiListItem(
                        parcel.readParcelable(PoiListItem::class.java.classLoader)!!,
                        parcel.readInt(),
                        parcel.readParcelable(PoiListItem::class.java.classLoader)
                    )

            override fun newArray(size: Int): Array<PoiListItem?>{
                return arrayOfNulls(size)
            }
        }
    }
}
