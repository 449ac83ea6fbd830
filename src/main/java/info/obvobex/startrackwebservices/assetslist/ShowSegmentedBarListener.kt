/*
 * Animation listener that makes the segmented button bar visible when the animation ends; start
 * and repeat callbacks do nothing.
 */
package info.obvobex.startrackwebservices.assetslist

import android.view.View
import android.view.animation.Animation

import info.obvobex.startrackwebservices.R

internal class ShowSegmentedBarListener(private val fragment: AssetsFragment) :
    Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation) {
        // The !! throws if the fragment's view is gone when the animation finishes.
        fragment.view!!.findViewById<View>(R.id.segmentedButtonBar).visibility = View.VISIBLE
    }

    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
}
