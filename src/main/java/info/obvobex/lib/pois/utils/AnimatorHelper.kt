/*
 * Fades views in or out, optionally scaling them too, using a fresh 200 ms accelerate-decelerate
 * animator for each call. Alpha, and in the scale variants scaleX and scaleY, are driven straight
 * from the animated fraction. Show variants make the view VISIBLE as the animation starts. Hide
 * variants set GONE only when it ends, so the fade-out stays on screen. Nothing cancels an
 * animator already running on the same view, so overlapping calls all write its properties.
 */
package info.obvobex.lib.pois.utils

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * Runs from 0 to 1, and the hide variants invert the fraction.
 */
private fun getDefaultAnimator(): ValueAnimator =
        ValueAnimator.ofFloat(0f, 1f).setDuration(200).apply {
            interpolator = AccelerateDecelerateInterpolator()
        }

internal fun View.showWithAlphaAnimation() {
    val animator = getDefaultAnimator()
    animator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {}
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationStart(animator: Animator) {
            visibility = View.VISIBLE
        }
    })
    animator.addUpdateListener {
        // animatedFraction already has the interpolator applied, so alpha follows the eased curve
        // and reaches 1 at 200 ms.
        alpha = it.animatedFraction
    }
    animator.start()
}

internal fun View.hideWithAlphaAnimation() {
    val animator = getDefaultAnimator()
    animator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animator: Animator) {}
        override fun onAnimationStart(animator: Animator) {}
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {
            visibility = View.GONE
        }
    })
    animator.addUpdateListener {
        // At fraction 0.25 alpha is 0.75, and it reaches 0 at the end, just before the view
        // becomes GONE.
        alpha = 1 - it.animatedFraction
    }
    animator.start()
}

internal fun View.showWithAlphaAndScaleAnimation() {
    val animator = getDefaultAnimator()
    animator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {}
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationStart(animator: Animator) {
            visibility = View.VISIBLE
        }
    })
    animator.addUpdateListener {
        alpha = it.animatedFraction
        // Scaling is about the view's pivot, which defaults to its centre, so the view grows from
        // a point as it fades in.
        scaleX = it.animatedFraction
        scaleY = it.animatedFraction
    }
    animator.start()
}

internal fun View.hideWithAlphaAndScaleAnimation() {
    val animator = getDefaultAnimator()
    animator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animator: Animator) {}
        override fun onAnimationStart(animator: Animator) {}
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {
            visibility = View.GONE
        }
    })
    animator.addUpdateListener {
        // One inverted fraction drives all three properties, so the fade and the shrink finish
        // together.
        val fraction = 1 - it.animatedFraction

        alpha = fraction
        scaleX = fraction
        scaleY = fraction
    }
    animator.start()
}
