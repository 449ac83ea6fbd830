package info.obvobex.lib.pois.data

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

import info.obvobex.lib.pois.interfaces.LibraryPoiGroup

@Entity(tableName = LibraryConstants.POI_GROUPS_TABLE_NAME,
    indices = [Index(value = ["serverId"], unique = true)])
data class PoiGroup(
    @PrimaryKey(autoGenerate = true) override val localId: Long = 0L,
    override var serverId: Long?,
    override var name: String,
    override var color: String,
) : Parcelable, LibraryPoiGroup {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(localId)
        // The flag lets the reader tell null from a real id, since a long has no null; for
        // example, serverId 42 writes 1 then 42, and null writes only 0.
        if (serverId != null) {
            parcel.writeInt(1)
            parcel.writeLong(serverId!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(name)
        parcel.writeString(color)
    }

    companion object CREATOR : Parcelable.Creator<PoiGroup> {
        override fun createFromParcel(parcel: Parcel): PoiGroup {
            return PoiGroup(
                parcel.readLong(),
                if (parcel.readInt() != 0) parcel.readLong() else null,
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<PoiGroup?> {
            return arrayOfNulls(size)
        }
    }
}
