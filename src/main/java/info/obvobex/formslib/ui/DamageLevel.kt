/*
 * Three damage severities, each mapped to a color resource that tints its button icon when
 * unselected.
 */
package info.obvobex.formslib.ui

import androidx.annotation.ColorRes

import info.obvobex.formslib.R

enum class DamageLevel {
    MINOR,
    MODERATE,
    SEVERE;

    @ColorRes
    fun colorRes() = when (this) {
        MINOR -> R.color.damage_yellow
        MODERATE -> R.color.damage_orange
        SEVERE -> R.color.damage_red
    }
}
