/*
 * Collects finger strokes into one Path and paints them black over a white fill and an optional
 * stored bitmap. Touch events extend the path and invalidate the view, and onDraw repaints
 * everything. getSignatureBitmap renders that same drawing into a new bitmap. setBitmap and
 * clearCanvas both reset the path, and strokes are ignored while signing is disabled.
 */
package info.obvobex.formslib.signatureView

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A plain drawing pad: finger strokes are drawn in black on white, and the drawing can be read back
 * as a bitmap. Callbacks hear when a stroke starts and ends.
 */
class SignatureView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        // The width is given in dp and turned into pixels, e.g. 3 at density 2.0 gives a 6 px
        // stroke.
        strokeWidth = STROKE_WIDTH * context.resources.displayMetrics.density
    }
    /**
     * Holds every stroke since the last reset; each touch down starts a new sub-path inside it.
     */
    private val path = Path()
    private var background: Bitmap? = null
    private var enabledSignature = true
    private var callbacks: SignatureCallbacks? = null

    fun setSignatureCallbacks(callbacks: SignatureCallbacks?) {
        this.callbacks = callbacks
    }

    fun setEnableSignature(enable: Boolean) {
        enabledSignature = enable
    }

    /** Shows a stored signature; strokes drawn later go on top of it. */
    fun setBitmap(bitmap: Bitmap?) {
        background = bitmap
        path.reset()
        invalidate()
    }

    fun clearCanvas() {
        background = null
        path.reset()
        invalidate()
    }

    fun getSignatureBitmap(): Bitmap {
        // A size of at least 1 px keeps createBitmap from failing when the view has not been laid
        // out yet.
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // Drawing through the view reuses onDraw, so the white fill and the background bitmap are
        // part of the result.
        draw(Canvas(bitmap))
        return bitmap
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.WHITE)
        // The stored bitmap is stretched to the view's bounds.
        background?.let { canvas.drawBitmap(it, null, android.graphics.Rect(0, 0, width, height), null) }
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false while disabled lets the touch go to other views.
        if (!enabledSignature) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                path.moveTo(event.x, event.y)
                callbacks?.onSignatureStarted()
            }
            MotionEvent.ACTION_MOVE -> path.lineTo(event.x, event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                path.lineTo(event.x, event.y)
                callbacks?.onSignatureFinished()
            }
        }
        invalidate()
        return true
    }

    companion object {
        private const val STROKE_WIDTH = 3f
    }
}
