/*
 * A ViewPager whose touch paging can be switched off and on, and whose page scroll animations
 * always last 350 milliseconds. Both constructors swap in MyScroller through reflection. The
 * swipeEnabled flag is set by lockSwipe, unlockSwipe or enableSwipe, and it decides whether the
 * touch handlers pass events on to ViewPager.
 */
package info.obvobex.formslib.viewPager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

class SwipeLockViewPager : ViewPager {


    /**
     * Starts true, so a new pager swipes like a plain ViewPager until it is locked.
     */
    private var swipeEnabled = true

    constructor(context: Context) : super(context) {

        setMyScroller()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        setMyScroller()
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {

        // Returning false while locked keeps the pager from taking gestures away from its child
        // views.
        return if (this.swipeEnabled) {
            super.onInterceptTouchEvent(event)
        } else false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        // While locked, touches are not consumed and never reach ViewPager's drag handling.
        return if (this.swipeEnabled) {
            super.onTouchEvent(event)
        } else false
    }

    fun lockSwipe() {
        this.swipeEnabled = false
    }

    fun unlockSwipe() {
        this.swipeEnabled = true
    }

    fun enableSwipe(enabled: Boolean) {
        this.swipeEnabled = enabled
    }

    /**
     * Override the Scroller instance with our own MyScroller class
     */
    private fun setMyScroller() {
        try {
            val viewpager = ViewPager::class.java
            // The private scroller is found by field name; if the lookup or set fails, the
            // exception is only printed and the default scroller stays.
            val scroller = viewpager.getDeclaredField("mScroller")
            scroller.isAccessible = true
            scroller.set(this, MyScroller(this.context))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Custom Scroller to change the duration
     */
    inner class MyScroller @JvmOverloads constructor(context: Context) : Scroller(context, DecelerateInterpolator()) {

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // The requested duration is discarded, so every scroll started through this overload
            // takes 350 milliseconds with deceleration.
            super.startScroll(startX, startY, dx, dy, 350)
        }
    }


}
