/*
 * Holds one point of interest, round or polygon-shaped, with its local and server ids and group
 * links, and passes it between components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order, with each nullable long
 * led by a 0/1 presence flag. generateVertices turns the corners text into map coordinates for
 * polygons.
 */
package info.obvobex.lib.pois.models

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.maps.model.LatLng

import info.obvobex.lib.pois.interfaces.LibraryPoi

/**
 * localGroupId is the only var, so it is the one property that can change after construction.
 */
open class Poi(
    override val localId: Long,
    override val serverId: Long?,
    override val name: String,
    override val latitude: Double,
    override val longitude: Double,
    override val radius: Double,
    override val isRound: Boolean,
    override var localGroupId: Long?,
    override val serverGroupId: Long?,
    override val corners: String,
    override val area: Double,
    override val remoteId: String?,
    val contact: String?,
    val useAsAddress: Boolean,
    val customFields: Map<String, String> = emptyMap()
) : Parcelable, LibraryPoi {

    /**
     * Reports true for a null serverId and for -1 alike.
     */
    fun isNewPoint(): Boolean {
        return serverId == null || serverId == -1L
    }

    /**
     * Returns an empty list for round POIs and for blank corners; otherwise parses the corners
     * text as below.
     */
    fun generateVertices(): List<LatLng> {
        return if (isRound) {
            emptyList()
        } else {
            if (corners.isNotBlank()) {
                var polygonVertices = corners

                // When the text wraps the points in double parentheses, keeps only what lies
                // between the first "((" and the last "))".
                if (polygonVertices.contains("((")) {
                    polygonVertices =
                        polygonVertices.substring(
                            polygonVertices.indexOf("((") + 2,
                            polygonVertices.lastIndexOf("))")
                        )
                }

                polygonVertices
                    .split(",")
                    .mapNotNull {
                        val vertex = it.trim().split(" ")
                        if (vertex.size == 2) {
                            LatLng(vertex[1].toDouble(), vertex[0].toDouble())
                        } else {
                            null
                        }
                    }
            } else {
                emptyList()
            }
        }
    }

    /**
     * Lists ids, name, position and group ids only; radius, corners and the other fields are left
     * out.
     */
    override fun toString(): String {
        return "Poi(localId=$localId, serverId=$serverId, name='$name', latitude=$latitude, longitude=$longitude, localGroupId=$localGroupId, serverGroupId=$serverGroupId)"
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(localId)
        // A nullable long is written as a 0 or 1 flag, followed by the value only when present;
        // createFromParcel mirrors this.
        if (serverId == null)
            dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeLong(serverId!!)
        }
        dest.writeString(name)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeDouble(radius)
        dest.writeInt(if (isRound) 1 else 0)
        if (localGroupId == null)
            dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeLong(localGroupId!!)
        }
        if (serverGroupId == null)
            dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeLong(serverGroupId!!)
        }
        // name and corners are non-null, which the !! on reading relies on; remoteId and contact
        // may be null.
        dest.writeString(corners)
        dest.writeDouble(area)
        dest.writeString(remoteId)
        dest.writeString(contact)
        dest.writeInt(if (useAsAddress) 1 else 0)
        // The map is written as its size followed by key/value pairs, so the reader knows how many
        // pairs to pull.
        dest.writeInt(customFields.size)
        for ((key, value) in customFields) {
            dest.writeString(key)
            dest.writeString(value)
        }
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit the static CREATOR field that Parcelable
     * lookup needs.
     */
    companion object CREATOR : Parcelable.Creator<Poi> {
        override fun createFromParcel(parcel: Parcel): Poi {
            // Reads must follow exactly the write order; a mismatch shifts every later field.
            val localId = parcel.readLong()
            val serverId = if (parcel.readInt() == 0) null else parcel.readLong()
            val name = parcel.readString()!!
            val latitude = parcel.readDouble()
            val longitude = parcel.readDouble()
            val radius = parcel.readDouble()
            val isRound = parcel.readInt() != 0
            val localGroupId = if (parcel.readInt() == 0) null else parcel.readLong()
            val serverGroupId = if (parcel.readInt() == 0) null else parcel.readLong()
            val corners = parcel.readString()!!
            val area = parcel.readDouble()
            val remoteId = parcel.readString()
            val contact = parcel.readString()
            val useAsAddress = parcel.readInt()!= 0
            val customFieldsSize = parcel.readInt()
            val customFields = mutableMapOf<String, String>()
            repeat(customFieldsSize) {
                customFields[parcel.readString()!!] = parcel.readString()!!
            }
            return Poi(
                localId,
                serverId,
                name,
                latitude,
                longitude,
                radius,
                isRound,
                localGroupId,
                serverGroupId,
                corners,
                area,
                remoteId,
                contact,
                useAsAddress,
                customFields
            )
        }

        override fun newArray(size: Int): Array<Poi?> {
            return arrayOfNulls(size)
        }
    }
}
