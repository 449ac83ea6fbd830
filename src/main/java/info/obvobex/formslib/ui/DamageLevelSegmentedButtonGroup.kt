/*
 * A row of three buttons that lets the user pick one damage level, keeps that choice as its state
 * and reports each pick to an optional listener. Construction inflates the layout, looks up the
 * three buttons and wires them in prepareSegmentedButton. The shared click handler is the only
 * place that sets button text colors and icon tints, and selectDamageLevel reaches it through
 * performClick. The chosen level survives view recreation by being saved in a Bundle next to the
 * superclass state.
 */
package info.obvobex.formslib.ui

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.google.android.material.button.MaterialButton

import info.obvobex.formslib.R

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColorResource

class DamageLevelSegmentedButtonGroup(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {
    private var damageLevelSelected = DamageLevel.MINOR
    private var damageLevelSelectedListener: OnDamageLevelSelectedListener? = null

    private val segmentedSlightButton: MaterialButton
    private val segmentedMediumButton: MaterialButton
    private val segmentedSevereButton: MaterialButton

    init {
        inflate(context, R.layout.damage_level_segmented_button_layout, this)

        segmentedSlightButton = findViewById(R.id.segmentedSlight)
        segmentedMediumButton = findViewById(R.id.segmentedMedium)
        segmentedSevereButton = findViewById(R.id.segmentedSevere)

        prepareSegmentedButton()
    }

    /**
     * Wraps the superclass state in a Bundle so the enum can travel beside it;
     * onRestoreInstanceState reads back exactly these two keys.
     */
    override fun onSaveInstanceState(): Parcelable? {
        return Bundle().apply {
            putSerializable(STATE_DAMAGE_LEVEL, damageLevelSelected)
            putParcelable(STATE_SUPER, super.onSaveInstanceState())
        }
    }

    /**
     * Only a Bundle is unwrapped; any other state goes straight to the superclass. Restoring
     * through selectDamageLevel replays a click, so colors and the listener update as if the user
     * had tapped, but nothing happens if the saved level equals the current one.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            val damageLevel = state.getSerializable(STATE_DAMAGE_LEVEL) as DamageLevel
            selectDamageLevel(damageLevel)
            val superState = state.getParcelable<Parcelable>(
                STATE_SUPER
            )
            super.onRestoreInstanceState(superState)
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Every button starts deselected with the shared handler attached, and only the default
     * level's button is then marked selected. Text color and icon tint stay as the layout sets
     * them until the first click.
     */
    private fun prepareSegmentedButton() {
        segmentedSlightButton.backgroundResource = R.drawable.segmented_background_slight
        segmentedMediumButton.backgroundResource = R.drawable.segmented_background_medium
        segmentedSevereButton.backgroundResource = R.drawable.segmented_background_severe

        val buttons =
            listOf(
                segmentedSlightButton,
                segmentedMediumButton,
                segmentedSevereButton
            )

        // A button's position in the list decides its level, so this order must match
        // toDamageLevelFromIndex and index. Each click restyles every button: the picked one gets
        // white text and a white icon, and the others get gray text and icons tinted with their
        // own level color. For example, tapping the middle button gives index 1, the level becomes
        // MODERATE, and the listener receives MODERATE.
        val segButtonClick = View.OnClickListener {
            val index = buttons.indexOf(it)
            damageLevelSelected = toDamageLevelFromIndex(index)
            buttons.forEachIndexed { i, button ->
                val isSelected = i == index
                val level = toDamageLevelFromIndex(i)
                button.isSelected = isSelected

                button.textColorResource = if (isSelected) R.color.white else R.color.text_light_gray
                button.setIconTintResource(if (isSelected) R.color.white else level.colorRes())
            }

            damageLevelSelectedListener?.onDamageLevelSelected(damageLevelSelected)
        }

        buttons.forEach { b ->
            b.isSelected = false

            b.setOnClickListener(segButtonClick)
        }

        buttons[index(damageLevelSelected)].isSelected = true
    }

    /**
     * This is the inverse of index(). Any position outside 0 to 2, such as -1 from indexOf on a
     * view not in the list, yields MINOR.
     */
    private fun toDamageLevelFromIndex(index: Int) = when (index) {
        0 -> DamageLevel.MINOR
        1 -> DamageLevel.MODERATE
        2 -> DamageLevel.SEVERE
        else -> DamageLevel.MINOR
    }

    private fun index(level: DamageLevel) = when (level) {
        DamageLevel.MINOR -> 0
        DamageLevel.MODERATE -> 1
        DamageLevel.SEVERE -> 2
    }

    /**
     * If the level is already selected, the call returns early, so nothing is restyled and the
     * listener is not called. Otherwise performClick runs the shared handler, which restyles the
     * buttons and notifies the listener just as a tap would.
     */
    fun selectDamageLevel(level: DamageLevel) {
        if (damageLevelSelected == level) return

        damageLevelSelected = level

        when (level) {
            DamageLevel.MINOR -> segmentedSlightButton.performClick()
            DamageLevel.MODERATE -> segmentedMediumButton.performClick()
            DamageLevel.SEVERE -> segmentedSevereButton.performClick()
        }
    }

    fun selectedDamageLevel() = damageLevelSelected

    fun setOnDamageLevelSelectedListener(listener: OnDamageLevelSelectedListener) {
        damageLevelSelectedListener = listener
    }

    interface OnDamageLevelSelectedListener {
        fun onDamageLevelSelected(level: DamageLevel)
    }

    companion object {
        private const val STATE_SUPER = "state_super"
        private const val STATE_DAMAGE_LEVEL = "state_damage_level"
    }
}
