/*
 * Looks up VehicleType by code; null or unknown codes give CAR.
 */
@file:JvmName("VehicleTypeKt")

package info.obvobex.formslib.ui

fun Int?.toVehicleType() = VehicleType.values().associateBy(VehicleType::value)[this] ?: VehicleType.CAR
