/*
 * Stores a point of interest as a Room row and as a Parcelable, and derives a padded bounding box
 * from its shape so that queries can prefilter by location. The shape is a circle of radius metres
 * around latitude/longitude. It is instead a polygon when isRound is not 1 and corners yields at
 * least one vertex. calculateBounds writes the box into the four corner fields, which the location
 * queries compare against. Until it runs, those fields hold whatever values were passed in.
 * Deleting the referenced group sets localGroupId to null.
 */
package info.obvobex.startrackwebservices.db

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil
import kotlin.math.sqrt

@Entity(
    foreignKeys = [ForeignKey(
        entity = PoiGroup::class,
        parentColumns = arrayOf("localId"),
        childColumns = arrayOf("localGroupId"),
        onDelete = ForeignKey.SET_NULL
    )],
    indices = [Index(value = ["localGroupId"]), Index(value = ["serverId"], unique = true)]
)
/**
 * isRound equal to 1 means a circle; any other value tries corners as a polygon first.
 */
open class Poi(
    @PrimaryKey(autoGenerate = true)
    val localId: Long,
    val serverId: Long?,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Double = 10.0, // written in meters
    val isRound: Int = 1,
    var localGroupId: Long?,
    val serverGroupId: Long?,
    val corners: String,
    val area: Double,
    val remoteId: String?,

    @ColumnInfo(defaultValue = "0")
    var southWestLatitude: Double,
    @ColumnInfo(defaultValue = "0")
    var southWestLongitude: Double,
    @ColumnInfo(defaultValue = "0")
    var northEastLatitude: Double,
    @ColumnInfo(defaultValue = "0")
    var northEastLongitude: Double
) : Parcelable {

    fun calculateBounds() {
        val bounds: LatLngBounds = this.bounds()
        southWestLatitude = bounds.southwest.latitude
        southWestLongitude = bounds.southwest.longitude
        northEastLatitude = bounds.northeast.latitude
        northEastLongitude = bounds.northeast.longitude
    }

    // Falls back to the circle when corners is empty or yields no vertex, so a polygon POI with
    // unreadable corners still gets a box around its centre.
    private fun bounds(): LatLngBounds {
        val location = LatLng(latitude, longitude)
        if (isRound != 1) {
            val vertices = parseVertices()
            if (vertices.isNotEmpty()) {
                return polygonBounds(location, vertices)
            }
        }
        return circleBounds(location, radius)
    }

    private fun circleBounds(center: LatLng, radius: Double): LatLngBounds {
        val builder = LatLngBounds.Builder()
        val paddedRadius = radius + 100 // Add some padding to the radius
        // Going paddedRadius·√2 at headings 45° and 225° reaches the north-east and south-west
        // corners of the square around the padded circle. With the default radius 10, the padded
        // radius is 110 m and the box reaches about 110 m from the centre each way.
        builder.include(SphericalUtil.computeOffset(center, paddedRadius * sqrt(2.0), 45.0))
        builder.include(SphericalUtil.computeOffset(center, paddedRadius * sqrt(2.0), 225.0))
        return builder.build()
    }

    private fun polygonBounds(center: LatLng, vertices: ArrayList<LatLng>?): LatLngBounds {
        val polygonBuilder = LatLngBounds.Builder()
        val polygonAreaBoundsBuilder = LatLngBounds.Builder()
        // Only reached with a null list; bounds passes a non-empty one, so the centre is then not
        // part of the box.
        if (vertices == null) {
            polygonAreaBoundsBuilder.include(center)
        }
        vertices?.forEach {
            polygonAreaBoundsBuilder.include(it)
        }
        val polygonAreaBounds = polygonAreaBoundsBuilder.build()
        // 142 m along the diagonal is about 100 m north and 100 m east (142/√2 ≈ 100.4), matching
        // the circle's padding; the opposite offset pads south and west.
        polygonBuilder.include(SphericalUtil.computeOffset(polygonAreaBounds.northeast, 142.0, 45.0))
        polygonBuilder.include(SphericalUtil.computeOffset(polygonAreaBounds.southwest, 142.0, 225.0))
        return polygonBuilder.build()
    }

    private fun parseVertices(): ArrayList<LatLng> {
        val vertices = ArrayList<LatLng>()
        if (!TextUtils.isEmpty(corners)) {
            var text = corners

            // Remove the polygon prefix if it exists
            if (text.contains("((")) {
                // Keeps the text between the first "((" and the last "))", as in a value of the
                // form POLYGON((...)).
                val start = text.indexOf("((") + 2 // +2 to skip the opening parentheses
                val end = text.lastIndexOf("))", ignoreCase = false)
                text = text.substring(start, end)
            }

            // Parse vertices as "longitude latitude" pairs
            text.split(",").dropLastWhile { it.isEmpty() }.forEach { pair ->
                val splitPairs = pair.trim().split(" +".toRegex())
                // Each comma-separated piece is longitude then latitude, split on runs of spaces.
                // Extra numbers are ignored, pieces with fewer than two are skipped, and
                // non-numeric pieces are logged and skipped. Example: "POLYGON((10.5 45.2, 10.6
                // 45.3))" gives LatLng(45.2, 10.5) and LatLng(45.3, 10.6).
                try {
                    if (splitPairs.size >= 2) {
                        vertices.add(LatLng(splitPairs[1].toDouble(), splitPairs[0].toDouble()))
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
        return vertices
    }

    override fun toString(): String {
        return "POI[localId=$localId, serverId=$serverId, name=$name]"
    }

    //
    // Parcelable interface
    //

    override fun describeContents(): Int {
        return 0
    }

    // Field order here must match the read order in createFromParcel. Each nullable Long is
    // written as a flag int, 0 for null or 1 followed by the value.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(localId)
        if (serverId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(serverId)
        }
        out.writeString(name)
        out.writeDouble(latitude)
        out.writeDouble(longitude)
        out.writeDouble(radius)
        out.writeInt(isRound)
        if (localGroupId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(localGroupId!!)
        }
        if (serverGroupId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(serverGroupId)
        }
        out.writeString(corners)
        out.writeDouble(area)
        out.writeString(remoteId)
        out.writeDouble(southWestLatitude)
        out.writeDouble(southWestLongitude)
        out.writeDouble(northEastLatitude)
        out.writeDouble(northEastLongitude)
    }

    companion object CREATOR : Parcelable.Creator<Poi> {
        override fun createFromParcel(source: Parcel): Poi {
            // The !! on name and corners holds because writeToParcel writes them from non-null
            // properties.
            return Poi(
                localId = source.readLong(),
                serverId = if (source.readInt() == 0) null else source.readLong(),
                name = source.readString()!!,
                latitude = source.readDouble(),
                longitude = source.readDouble(),
                radius = source.readDouble(),
                isRound = source.readInt(),
                localGroupId = if (source.readInt() == 0) null else source.readLong(),
                serverGroupId =if (source.readInt() == 0) null else source.readLong(),
                corners = source.readString()!!,
                area = source.readDouble(),
                remoteId = source.readString(),
                southWestLatitude = source.readDouble(),
                southWestLongitude = source.readDouble(),
                northEastLatitude = source.readDouble(),
                northEastLongitude = source.readDouble()
            )
        }

        override fun newArray(size: Int): Array<Poi?> {
            return arrayOfNulls(size)
        }
    }
}
