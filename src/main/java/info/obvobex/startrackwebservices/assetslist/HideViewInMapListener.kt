/*
 * Animation listener that, once a hide animation ends, removes the view-in-map button from layout
 * and clears the fragment's hideAnim field; start and repeat events do nothing.
 */
package info.obvobex.startrackwebservices.assetslist

import android.view.View
import android.view.animation.Animation
import android.widget.Button

import info.obvobex.startrackwebservices.R

internal class HideViewInMapListener(private val fragment: AssetsFragment) :
    Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation) {
        // The !! throws if the fragment's view has already been destroyed when the animation ends.
        fragment.view!!.findViewById<Button>(R.id.btnViewInMap)
            .setVisibility(View.GONE)
        fragment.hideAnim = null
    }

    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
}
