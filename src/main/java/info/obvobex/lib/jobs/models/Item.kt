/*
 * Holds one line item with a required description and optional BigDecimal quantity, volume, weight
 * and unit price, and hand-writes its Parcelable support.
 */
package info.obvobex.lib.jobs.models

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

data class Item(val quantity: BigDecimal?, val description: String, val volume: BigDecimal?, val weight: BigDecimal?, val unitPrice: BigDecimal?): Parcelable {
    override fun describeContents(): Int { return 0 }
    /**
     * Field order here must match the read order in createFromParcel, because a Parcel is read
     * back by position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) { parcel.writeSerializable(quantity); parcel.writeString(description); parcel.writeSerializable(volume); parcel.writeSerializable(weight); parcel.writeSerializable(unitPrice) }

    companion object { @JvmField val CREATOR: Parcelable.Creator<Item> = Creator() }

    class Creator: Parcelable.Creator<Item> {
        override fun createFromParcel(parcel: Parcel): Item = Item(parcel.readSerializable() as BigDecimal?, parcel.readString()!!, parcel.readSerializable() as BigDecimal?, parcel.readSerializable() as BigDecimal?, parcel.readSerializable() as BigDecimal?)
        override fun newArray(size: Int): Array<Item?> = arrayOfNulls(size)
    }
}
