/*
 * Pairs a vehicle status id with its name and picks one of four icons for it.
 */
package info.obvobex.startrackwebservices.models

import androidx.annotation.DrawableRes
import info.obvobex.startrackwebservices.R

/**
 * A status the client's users can give a vehicle (as the server defines them).
 */
class VehicleStatus(
    val id: Long,
    val name: String
) {
    companion object {
        /**
         * floorMod cycles ids through these four icons and keeps negative ids in range: id 5 gives
         * icon 1, and id -1 gives icon 3.
         */
        private val drawables = intArrayOf(
            R.drawable.ic_vehicle_status_0, R.drawable.ic_vehicle_status_1,
            R.drawable.ic_vehicle_status_2, R.drawable.ic_vehicle_status_3
        )

        /**
         * The icon of a status; statuses share a few colours by id.
         */
        @JvmStatic
        @DrawableRes
        fun getVehicleStatusDrawable(id: Int): Int = drawables[Math.floorMod(id, drawables.size)]
    }
}
