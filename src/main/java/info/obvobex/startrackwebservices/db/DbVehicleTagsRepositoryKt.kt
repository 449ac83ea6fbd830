@file:JvmName("DbVehicleTagsRepositoryKt")

package info.obvobex.startrackwebservices.db

import info.obvobex.startrackwebservices.http.models.ApiVehicleTag

/**
 * The API id is the entity's key, so a tag downloaded again replaces its row.
 */
fun ApiVehicleTag.toVehicleTag(): VehicleTagEntity {
    return VehicleTagEntity(
        id = this.id,
        name = this.name,
        vehicleCount = this.vehicleCount
    )
}
