/*
 * Moves the shown place into another group by resending its current name, contact and address flag
 * along with the new group id.
 */
package info.obvobex.startrackwebservices

import info.obvobex.startrackwebservices.app.StartrackApp

suspend fun PlaceProfileActivity.editGroupOfPoiResult(groupId: Long): Boolean {
    val app = this.application as StartrackApp
    return app.api.updatePlace(
        this.placeModel.id,
        this.placeModel.name,
        this.placeModel.contact,
        this.placeModel.isUseAsAddress,
        groupId
    )
}
