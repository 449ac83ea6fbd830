/*
 * Clips its image to a circle centred in the view and can paint a ring of shadowRadius width in
 * the band just outside that circle. Touches move the view itself through its translation once
 * they pass the touch slop, and each step is reported to the onDragged listener. A touch that
 * never moved that far counts as a click.
 */
package info.obvobex.formslib.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image drawn in a circle, with an optional shadow ring around it, that the user can drag; each
 * drag step reports the new translation.
 */
class CircularImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    var shadowRadius: Float = 0f
        set(value) {
            field = value
            invalidate()
        }
    private var shadowColor: Int = Color.TRANSPARENT
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val clipPath = Path()

    private var onDragged: ((Float, Float) -> Unit)? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downRawX = 0f
    private var downRawY = 0f
    private var startTranslationX = 0f
    private var startTranslationY = 0f
    private var dragging = false

    fun setShadowColor(color: Int) {
        shadowColor = color
        invalidate()
    }

    fun onDragged(listener: (translationX: Float, translationY: Float) -> Unit) {
        onDragged = listener
    }

    override fun onDraw(canvas: Canvas) {
        // Example: a 100 x 80 view with shadowRadius 10 has radius 40; the image is clipped to
        // radius 30, and the ring, a 10 px stroke centred on 35, covers 30 to 40.
        val radius = minOf(width, height) / 2f
        clipPath.reset()
        // Coerced to zero so that a shadow wider than the radius yields an empty clip rather than
        // a negative radius.
        clipPath.addCircle(width / 2f, height / 2f, (radius - shadowRadius).coerceAtLeast(0f), Path.Direction.CW)
        // The save and restore limit the clip to the image, so the ring is drawn outside it.
        canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restore()
        if (shadowRadius > 0f && shadowColor != Color.TRANSPARENT) {
            shadowPaint.color = shadowColor
            shadowPaint.strokeWidth = shadowRadius
            canvas.drawCircle(width / 2f, height / 2f, radius - shadowRadius / 2f, shadowPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates are used because the view moves under the finger, which
                // would shift view-relative ones.
                downRawX = event.rawX
                downRawY = event.rawY
                startTranslationX = translationX
                startTranslationY = translationY
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                // Once a drag starts it continues below the slop until the finger lifts or the
                // gesture is cancelled.
                if (dragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    dragging = true
                    translationX = startTranslationX + dx
                    translationY = startTranslationY + dy
                    onDragged?.invoke(translationX, translationY)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!dragging) performClick()
                dragging = false
            }
            MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
