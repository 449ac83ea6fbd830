/*
 * Defines a stored image that belongs to a point of interest, as a Room entity that is also
 * Parcelable. localPoiId references the Poi table's localId, so deleting or renumbering a Poi
 * deletes or updates its images. poiId and serverID are indexed but carry no foreign key.
 * createFromParcel reads back the exact sequence that writeToParcel writes.
 */
package info.obvobex.lib.pois.data

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

import info.obvobex.lib.pois.models.Poi

@Entity(
    tableName = POI_IMAGES_TABLE_NAME,
    indices = [
        Index(value = ["localId"], unique = true),
        Index(value = ["localPoiId"]),
        Index(value = ["poiId"]),
        Index(value = ["serverID"]),
    ],
    foreignKeys = [
        ForeignKey(
            entity = Poi::class,
            parentColumns = ["localId"],
            childColumns = ["localPoiId"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE
        )
    ]
)
data class PoiImage(
    @PrimaryKey(autoGenerate = true)
    var localId: Long = 0,
    var serverID: Long? = null,
    var uri: String,
    var localPoiId: Long = 0,
    var poiId: Long = 0,
    var status: SyncStatus = SyncStatus.SYNCED,
    var isRemoved: Boolean = false,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(localId)
        // A 0/1 flag comes first so a null serverID survives the round trip; the reader reads the
        // long only when the flag is non-zero.
        if (serverID != null) {
            parcel.writeInt(1)
            parcel.writeLong(serverID!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(uri)
        parcel.writeLong(localPoiId)
        parcel.writeLong(poiId)
        // Status is written by enum name and read back through valueOf, which throws if the name
        // matches no constant.
        parcel.writeString(status.name)
        parcel.writeInt(if (isRemoved) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<PoiImage> {
        override fun createFromParcel(parcel: Parcel): PoiImage {
            return PoiImage(
                parcel.readLong(),
                if (parcel.readInt() != 0) parcel.readLong() else null,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readLong(),
                SyncStatus.valueOf(parcel.readString()!!),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<PoiImage?> {
            return arrayOfNulls(size)
        }
    }
}
