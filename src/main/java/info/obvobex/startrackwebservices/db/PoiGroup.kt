/*
 * Stores a POI group as a Room row with a unique serverId and passes it between components as a
 * Parcelable; Poi rows point at localId, and deleting a group sets their localGroupId to null.
 */
package info.obvobex.startrackwebservices.db

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(indices = [Index(value = ["serverId"], unique = true)])
data class PoiGroup(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    var serverId: Long?,
    var name: String,
    var color: String
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<PoiGroup> {
        override fun createFromParcel(source: Parcel): PoiGroup {
            return PoiGroup(
                localId = source.readLong(),
                serverId = if (source.readInt() == 0) null else source.readLong(),
                name = source.readString()!!,
                color = source.readString()!!
            )
        }

        override fun newArray(size: Int): Array<PoiGroup?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Written in the order createFromParcel reads, with serverId as a 0/1 flag followed by the
     * value only when present.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(localId)
        if (serverId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(serverId!!)
        }
        out.writeString(name)
        out.writeString(color)
    }
}
