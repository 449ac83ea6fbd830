/*
 * Vehicle kinds, each with a numeric code and a lowercase resource name.
 */
package info.obvobex.formslib.ui

/**
 * Codes are explicit, not in declaration order.
 */
enum class VehicleType(val value: Int) {
    CAR     (2),
    MOTORCYCLE (4),
    BUS     (3),
    PICKUP  (10),
    TRUCK   (1);

    fun toVehicleResourceName() : String{
        return when (this) {
            CAR -> "car"
            MOTORCYCLE -> "motorcycle"
            BUS -> "bus"
            PICKUP -> "pickup"
            TRUCK -> "truck"
        }
    }
}
