/*
 * Restores the assets screen when the search action item collapses. It hides the no-results panel,
 * slides the lower bar back up and fades the shadow in, and it always lets the item expand or
 * collapse. Each view is looked up again through the fragment's root view, so the fragment must
 * still have a view when the collapse happens.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.assetslist.AssetsFragment
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import info.obvobex.startrackwebservices.R

class AssetsMenuExpandListener internal constructor(private val fragment: AssetsFragment) : MenuItem.OnActionExpandListener {

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        // The no-results panel only belongs to an active search, so it is removed as soon as
        // search closes.
        fragment.view!!.findViewById<View>(R.id.noAssetsFoundLayout)!!.visibility = View.GONE

        val slideUp = AnimationUtils.loadAnimation(fragment.requireContext(),
                R.anim.show_slide_up)

        slideUp.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                // The bar is marked visible only when the slide ends, so the animation runs before
                // the final state is set.
                fragment.view!!.findViewById<View>(R.id.lowerBar)!!.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })

        fragment.view!!.findViewById<View>(R.id.lowerBar)!!.startAnimation(slideUp)

        // The fade goes from transparent to opaque over 200 ms and starts 100 ms late, so the
        // shadow appears after the bar has begun sliding.
        val alphaAnim = AlphaAnimation(0f, 1f)
        alphaAnim.duration = 200
        alphaAnim.startOffset = 100

        alphaAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                fragment.view!!.findViewById<View>(R.id.shadow)!!.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })

        fragment.view!!.findViewById<View>(R.id.shadow)!!.startAnimation(alphaAnim)

        // Returning true lets the collapse go ahead.
        return true
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        // Expanding needs no extra work, so it is simply allowed.
        return true
    }
}
