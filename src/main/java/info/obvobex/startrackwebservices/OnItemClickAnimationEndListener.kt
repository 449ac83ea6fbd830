/*
 * Reacts to the next layout of the points list: it shows the navigation buttons, slides them to
 * the given vertical translation over 300 ms, and scrolls the list so the entry before the clicked
 * one reaches the top.
 */
package info.obvobex.startrackwebservices

import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout

class OnItemClickAnimationEndListener(val activity : TripProfileActivity,
                                      val translationY: Int,
                                      val position: Int) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        activity.findViewById<LinearLayout>(R.id.navigationButtonsLayout).visibility =
            View.VISIBLE
        activity.findViewById<LinearLayout>(R.id.navigationButtonsLayout).animate()
            .setInterpolator(DecelerateInterpolator()).translationY(translationY.toFloat())
            .setDuration(300).start()
        val vto: ViewTreeObserver = activity.findViewById<RelativeLayout>(R.id.pointsListLayout).viewTreeObserver
        // Unregistering here makes the work run only once, and it must be the observer this
        // listener was added to.
        vto.removeOnGlobalLayoutListener(this)
        activity.findViewById<ListView>(R.id.pointsListView).smoothScrollToPositionFromTop(position - 1, 0)
    }
}
