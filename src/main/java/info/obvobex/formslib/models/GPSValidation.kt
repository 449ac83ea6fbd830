/*
 * Holds a GPS check made of a maxError value, map areas, and POI and POI group ids kept as
 * strings. The getters turn those strings into Long ids and LatLngBounds on every access. The
 * Parcelable pair writes and reads the fields in one fixed order.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.gson.annotations.SerializedName

class GPSValidation(
    @SerializedName("max_error")
    var maxError: Int = 0,
    var areas: ArrayList<Area> = ArrayList(),
    var pois: ArrayList<String> = ArrayList(),
    var poiGroups: ArrayList<String> = ArrayList()
) : Parcelable {

    /**
     * Each access builds a new list. Strings that are not whole numbers are skipped, so ["12",
     * "x", "7"] gives [12, 7].
     */
    val poiIds: ArrayList<Long>
        get() {
            val ids = ArrayList<Long>()
            for (poi in pois) {
                try {
                    ids.add(poi.toLong())
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            return ids
        }

    val poiGroupIds: ArrayList<Long>
        get() {
            val ids = ArrayList<Long>()
            for (pg in poiGroups) {
                try {
                    ids.add(pg.toLong())
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            return ids
        }

    val latLngBounds: ArrayList<LatLngBounds>?
        get() {
            // Null, not an empty list, signals that no areas are set.
            if (areas.isEmpty()) {
                return null
            }
            val bounds = ArrayList<LatLngBounds>()
            for (area in areas) {
                // Each corner is a "lat,lng" string. Dropping trailing empty pieces lets
                // "52.1,4.3," parse like "52.1,4.3". A string without a comma, or with a
                // non-number, throws, and nothing here catches it.
                val northEast = area.northeast.split(",".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                val southWest = area.southwest.split(",".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                val ne = LatLng(northEast[0].toDouble(), northEast[1].toDouble())
                val sw = LatLng(southWest[0].toDouble(), southWest[1].toDouble())
                // Both corners are included as points, so the bounds cover them whichever one has
                // the larger latitude.
                val latLngBounds = LatLngBounds.builder()
                    .include(ne)
                    .include(sw)
                    .build()
                bounds.add(latLngBounds)
            }
            return bounds
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(maxError)
        // The area count goes first so the reader knows how many area records follow.
        parcel.writeInt(areas.size)
        areas.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeStringList(pois)
        parcel.writeStringList(poiGroups)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        var areasStr = "areas=["
        for (area in areas) {
            areasStr += "(${area.northeast},${area.southwest}),"
        }
        // Drops the last comma, so two areas print as "validation=[5,areas=[(a,b),(c,d)]]".
        areasStr = areasStr.substring(0, areasStr.length - 1)
        areasStr += "]"
        return "validation=[$maxError,$areasStr]"
    }

    companion object CREATOR : Parcelable.Creator<GPSValidation> {
        override fun createFromParcel(parcel: Parcel): GPSValidation {
            val maxError = parcel.readInt()
            val count = parcel.readInt()
            val areas = ArrayList<Area>(count)
            for (idx in 0 until count) {
                // Expects each area to have been written as exactly two non-null strings, which
                // are passed to Area in the order read.
                areas.add(Area(parcel.readString()!!, parcel.readString()!!))
            }
            val pois = parcel.createStringArrayList()!!
            val poiGroups = parcel.createStringArrayList()!!
            return GPSValidation(maxError, areas, pois, poiGroups)
        }

        override fun newArray(size: Int): Array<GPSValidation?> {
            return arrayOfNulls(size)
        }
    }
}
