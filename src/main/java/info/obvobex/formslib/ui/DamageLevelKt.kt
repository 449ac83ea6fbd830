/*
 * Converts damage levels to the ints 1, 2 and 3 and back; any other int becomes MINOR.
 */
@file:JvmName("DamageLevelKt")

package info.obvobex.formslib.ui

fun DamageLevel.toInt() = when (this) {
    DamageLevel.MINOR -> 1
    DamageLevel.MODERATE -> 2
    DamageLevel.SEVERE -> 3
}

fun Int.toDamageLevel() = when (this) {
    1 -> DamageLevel.MINOR
    2 -> DamageLevel.MODERATE
    3 -> DamageLevel.SEVERE
    else -> DamageLevel.MINOR
}
