/*
 * Parcelable description of one schema field: its type name, an optional maximum length and an
 * optional maximum value.
 */
package info.obvobex.startrackwebservices.poi

import android.os.Parcel
import android.os.Parcelable

import java.util.Locale

class PoiJsonSchemaItem (private val rawType: String, val maxLength: Int?, val maximum: Long?): Parcelable {

    /**
     * Lower-cased with the device's default locale on each read, while rawType keeps the original
     * casing.
     */
    val type get() = rawType.lowercase(Locale.getDefault())

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(rawType)
        // Each nullable field is written as a flag int, 0 for null or 1 followed by the value; for
        // example, maxLength=null and maximum=5 write rawType, 0, 1, 5L.
        if (maxLength == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(maxLength)
        }
        if (maximum == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(maximum)
        }
    }

    companion object CREATOR : Parcelable.Creator<PoiJsonSchemaItem> {
        override fun createFromParcel(parcel: Parcel): PoiJsonSchemaItem {
            // Arguments are evaluated left to right, so the reads follow the write order exactly;
            // a null type string throws.
            return PoiJsonSchemaItem(
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<PoiJsonSchemaItem?> {
            return arrayOfNulls(size)
        }
    }
}
