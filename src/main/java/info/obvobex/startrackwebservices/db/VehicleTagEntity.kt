/*
 * Room row for the vehicletags table: a tag id, its name and how many vehicles carry it.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "vehicletags")
class VehicleTagEntity (
    @PrimaryKey
    val id: Long,
    val name: String,
    val vehicleCount: Int
)
