/*
 * Animation listener whose end callback removes the view-in-map button from layout and clears the
 * fragment's hideAnim field; start and repeat events are ignored.
 */
package info.obvobex.startrackwebservices.assetslist

import android.view.View
import android.view.animation.Animation
import android.widget.Button

import info.obvobex.startrackwebservices.R

internal class HideViewInMapSecondListener(private val fragment: AssetsFragment) :
    Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation) {
        // GONE, unlike INVISIBLE, also frees the space the button took in the layout.
        fragment.view!!.findViewById<Button>(R.id.btnViewInMap)
            .setVisibility(View.GONE)
        fragment.hideAnim = null
    }

    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
}
