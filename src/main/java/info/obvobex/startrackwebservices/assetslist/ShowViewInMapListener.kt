/*
 * Animation listener that, when the show animation ends, makes the view-in-map button visible and
 * clears the fragment's showAnim field.
 */
package info.obvobex.startrackwebservices.assetslist

import android.view.View
import android.view.animation.Animation
import android.widget.Button

import info.obvobex.startrackwebservices.R

internal class ShowViewInMapListener(private val fragment: AssetsFragment) :
    Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation) {
        fragment.view!!.findViewById<Button>(R.id.btnViewInMap)
            .setVisibility(View.VISIBLE)
        // showAnim is set to null only after the button is visible, so it stays set for the whole
        // animation.
        fragment.showAnim = null
    }

    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
}
