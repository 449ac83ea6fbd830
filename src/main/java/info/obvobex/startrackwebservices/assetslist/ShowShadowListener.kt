/*
 * Animation listener that makes the shadow view visible when the animation ends and ignores start
 * and repeat events.
 */
package info.obvobex.startrackwebservices.assetslist

import android.view.View
import android.view.animation.Animation

import info.obvobex.startrackwebservices.R

internal class ShowShadowListener(private val fragment: AssetsFragment) :
    Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation) {
        // The !! throws if the fragment no longer has a view at that moment.
        fragment.view!!.findViewById<View>(R.id.shadow)
            .setVisibility(View.VISIBLE)
    }

    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
}
