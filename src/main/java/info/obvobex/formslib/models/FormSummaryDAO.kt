/*
 * Carries a form summary with two ids and optional POI and POI group id lists through an Android
 * Parcel. writeToParcel and createFromParcel must handle the fields in the same order: id,
 * serverID, title, description, then each optional list.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

data class FormSummaryDAO(
    val id: Long,
    val serverID: Long,
    val title: String,
    var description: String?,
    var poiIds: ArrayList<Long>? = null,
    var poiGroupIds: ArrayList<Long>? = null
) :
    Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(serverID)
        parcel.writeString(title)
        parcel.writeString(description)
        // Each list is preceded by a presence flag
        if (poiIds == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(poiIds!!.size)
            for (idx in 0 until poiIds!!.size) {
                parcel.writeLong(poiIds!![idx])
            }
        }

        if (poiGroupIds == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(poiGroupIds!!.size)
            for (idx in 0 until poiGroupIds!!.size) {
                parcel.writeLong(poiGroupIds!![idx])
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FormSummaryDAO> {
        override fun createFromParcel(parcel: Parcel): FormSummaryDAO {
            val id = parcel.readLong()
            val serverId = parcel.readLong()
            val title = parcel.readString()
            val description = parcel.readString()
            var poiIds: ArrayList<Long>? = null
            var poiGroupIds: ArrayList<Long>? = null

            // Any nonzero flag means a list follows. The count then sizes the list and says how
            // many longs to read.
            if (parcel.readInt() != 0) {
                val count = parcel.readInt()
                poiIds = ArrayList(count)
                for (idx in 0 until count) {
                    poiIds.add(parcel.readLong())
                }
            }

            if (parcel.readInt() != 0) {
                val count = parcel.readInt()
                poiGroupIds = ArrayList(count)
                for (idx in 0 until count) {
                    poiGroupIds.add(parcel.readLong())
                }
            }

            // The title read from the parcel must not be null, or this line throws.
            return FormSummaryDAO(id, serverId, title!!, description, poiIds, poiGroupIds)
        }

        override fun newArray(size: Int): Array<FormSummaryDAO?> {
            return arrayOfNulls(size)
        }
    }
}
