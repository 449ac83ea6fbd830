@file:JvmName("DbVehicleTagsRepositoryKt")

package info.obvobex.startrackwebservices.db

import info.obvobex.startrackwebservices.http.models.ApiVehicleTag

/**
 * The API id is stored as remoteId, keeping it apart from the entity's own key.
 */
fun ApiVehicleTag.toVehicleTag(): VehicleTagEntity {
    return VehicleTagEntity(
        remoteId = this.id,
        name = this.name,
        vehicleCount = this.vehicleCount
    )
}
