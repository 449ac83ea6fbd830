/*
 * Holds a geofence group that can travel in a Parcel and can be built from a JSON object. Only id,
 * name and color go into the parcel and come back out in that same order, so place_cnt is back to
 * "" after a round trip. fromJsonData returns null when it cannot read an id, and it sets
 * place_cnt to "0".
 */
package info.obvobex.startrackwebservices.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

class GeofenceGroup(
    @JvmField var id: Long = 0,
    @JvmField var name: String = "",
    @JvmField var color: String? = null
) : Parcelable {

    var place_cnt: String = ""

    override fun toString(): String {
        return "${javaClass.simpleName}[name=$name, color=$color]"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeString(color)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GeofenceGroup> = object : Parcelable.Creator<GeofenceGroup> {
            override fun createFromParcel(source: Parcel): GeofenceGroup {
                val id = source.readLong()
                // The non-null assertion holds for parcels written by writeToParcel, because name
                // is non-null there.
                val name = source.readString()!!
                val color = source.readString()
                return GeofenceGroup(id, name, color)
            }

            override fun newArray(size: Int): Array<GeofenceGroup?> {
                return arrayOfNulls(size)
            }
        }

        fun fromJsonData(data: JSONObject): GeofenceGroup? {
            val id: Long
            try {
                // Without an id there is no group to return, so the whole object is rejected
                // rather than defaulted.
                id = data.getLong("id")
            } catch (e: JSONException) {
                return null // No usable id
            }

            val name = data.optString("name", "N/A")
            val color = data.optString("color", "#000000") // Default color if not found
            return GeofenceGroup(id, name, color).apply {
                place_cnt = "0"
            }
        }
    }
}
