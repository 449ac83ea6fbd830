/*
 * Builds a thumbnail of one vehicle side: a clickable image plus a row of damage counters,
 * inflated from a layout and filled from XML attributes. Clicks on the inner image go to a
 * listener stored here, with this view as the source. Each call to setDamages rebuilds the row:
 * one coloured circle counter per damage level present, then a camera icon if any damage has
 * photos. The circle colours come from backgroundCircleRes and the text colours from textColor.
 */
package info.obvobex.formslib.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView

import info.obvobex.formslib.R

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor

/**
 * A view representing 1 of the vehicle's sides with clickable area, and a band of damage counters.
 */
class VehicleSideThumbnailView(
        context: Context, attrs: AttributeSet
) : FrameLayout(context, attrs) {

    private val imgBtnVehicleSide: AppCompatImageView
    private val damageCountersLayout: LinearLayout
    /**
     * Null until setOnClickListener is called, so until then clicks on the image do nothing.
     */
    private var clickListener: View.OnClickListener? = null

    init {
        inflate(context, R.layout.vehicle_side_thumbnail_layout, this)
        with(context.obtainStyledAttributes(attrs, R.styleable.VehicleSideThumbnailView)) {
            val drawable = getDrawable(R.styleable.VehicleSideThumbnailView_src)

            imgBtnVehicleSide = findViewById(R.id.imgBtnVehicleSide)
            damageCountersLayout = findViewById(R.id.damageCountersLayout)

            imgBtnVehicleSide.setImageDrawable(drawable)
            // Passes the outer view rather than the inner image, so listeners see the thumbnail
            // itself as the clicked view.
            imgBtnVehicleSide.setOnClickListener { clickListener?.onClick(this@VehicleSideThumbnailView) }

            // dispose the attributes (TypedArray) object.
            recycle()
        }
    }

    /**
     * The listener is kept here and not handed to super, so it fires only through the image's
     * handler. Clickable is still set to true, as the base setter would do.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        if (!isClickable)
            isClickable = true

        clickListener = l
    }

    fun setImageResource(@DrawableRes drawableRes: Int) {
        imgBtnVehicleSide.setImageResource(drawableRes)
    }

    fun setDamages(damages: List<DamageInfo>) {
        // Clearing first makes each call replace the row instead of appending to it; an empty list
        // leaves the row empty.
        damageCountersLayout.removeAllViews()

        // toSortedMap orders the groups by DamageLevel's natural ordering. For example, two MINOR
        // and one SEVERE damage give two counters, showing 2 and 1.
        damages
                .groupBy { it.level.toDamageLevel() }
                .toSortedMap()
                .forEach { (damageLevel, os) ->
                    damageCountersLayout.addView(
                            generateCounterTextView(
                                    os.count(),
                                    damageLevel.backgroundCircleRes(),
                                    damageLevel.textColor()
                            )
                    )
                }

        // Only one icon is added, however many damages have non-blank photosInfo.
        if (damages.any { it.photosInfo.isNotBlank() }) {
            damageCountersLayout.addView(
                    ImageView(context).apply {
                        layoutParams = RelativeLayout.LayoutParams(dip(20), dip(20)).apply {
                            marginStart = dip(4)
                        }

                        imageResource = R.drawable.ic_photo_camera_white_24dp
                        imageTintList = ColorStateList.valueOf(Color.GRAY)
                    }
            )
        }
    }

    @ColorInt
    private fun DamageLevel.textColor(): Int {
        return when (this) {
            DamageLevel.MINOR -> Color.BLACK
            DamageLevel.MODERATE -> Color.WHITE
            DamageLevel.SEVERE -> Color.WHITE
        }
    }

    private fun generateCounterTextView(counter: Int, @DrawableRes backgroundRes: Int, @ColorInt textColor: Int): TextView {
        return TextView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(dip(20), dip(20)).apply {
                marginStart = dip(4)
                marginEnd = dip(4)
            }

            // Counts above nine are capped so the text fits the 20dp circle; for example, 12 shows
            // "9+".
            text = if (counter <= 9) counter.toString() else "9+"
            this.textColor = textColor
            textSize = 12f
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            backgroundResource = backgroundRes
        }
    }
}
