/*
 * Maps each damage level to the circle drawable that a damage counter uses as its background; the
 * when covers every level without an else.
 */
@file:JvmName("VehicleSideThumbnailViewKt")

package info.obvobex.formslib.ui

import androidx.annotation.DrawableRes

import info.obvobex.formslib.R

@DrawableRes
fun DamageLevel.backgroundCircleRes(): Int {
    return when (this) {
        DamageLevel.MINOR -> R.drawable.circle_yellow
        DamageLevel.MODERATE -> R.drawable.circle_orange
        DamageLevel.SEVERE -> R.drawable.circle_red
    }
}
