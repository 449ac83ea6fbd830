/*
 * Vehicle sides with a parseable string form, a resource name and an index from 0 to 3 in
 * declaration order.
 */
package info.obvobex.formslib.wizard.model

enum class VehicleSide
{
  LEFT, RIGHT, TOP, FRONT_BACK;

  override fun toString(): String
  {
    return when (this) {
      LEFT -> "left"
      RIGHT -> "right"
      TOP -> "top"
      FRONT_BACK -> "front-back"
    }
  }

  fun resourceName(): String
  {
    return when (this) {
      LEFT -> "left"
      RIGHT -> "right"
      TOP -> "top"
      FRONT_BACK -> "front_back"
    }
  }

  fun toInt(): Int
  {
    return when (this) {
      LEFT -> 0
      RIGHT -> 1
      TOP -> 2
      FRONT_BACK -> 3
    }
  }
}

/**
 * Inverse of toString; any other text, including the resource name "front_back", falls back to
 * LEFT.
 */
fun String.toVehicleSide(): VehicleSide
{
  return when (this) {
    "left" -> VehicleSide.LEFT
    "right" -> VehicleSide.RIGHT
    "top" -> VehicleSide.TOP
    "front-back" -> VehicleSide.FRONT_BACK
    else -> VehicleSide.LEFT
  }
}
