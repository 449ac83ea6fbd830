/*
 * Reacts to typing in the assets search box. While the map is shown, it shows the map search panel
 * only for a non-empty query. It filters both the list adapter and the map adapter with the new
 * text. The list's match count then decides whether the no-results panel appears and whether the
 * view-in-map button slides in or out. The fragment's showAnim and hideAnim fields are shared
 * state: each is started only when it is null, starting one cancels the other, and each clears
 * itself when it ends.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.assetslist.AssetsFragment
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Filter

import androidx.appcompat.widget.SearchView

import info.obvobex.startrackwebservices.R

class AssetsSearchListener internal constructor(private val fragment: AssetsFragment) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String): Boolean {

        // Submitting only hides the keyboard. Filtering already happened while the text changed,
        // and returning false leaves any default submit handling to the SearchView.
        fragment.hideKeyboard()
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {

        if (fragment.showingMap) {
            if (newText.isEmpty()) {
                fragment.view!!.findViewById<View>(R.id.mapSearchLayout)!!.visibility = View.GONE
            } else {
                fragment.view!!.findViewById<View>(R.id.mapSearchLayout)!!.visibility = View.VISIBLE
            }
        }

        // Both adapters are filtered only inside this branch, so an unchanged query filters
        // neither.
        if (doFilter(newText, fragment.listAdapter!!.lastFilteredText)) {
            // filter the data in list based on newText
            fragment.listAdapter!!.filter.filter(newText, Filter.FilterListener { count ->
                if (count == 0) {
                    // No list matches, so the no-results panel is shown and the view-in-map button
                    // is hidden.
                    fragment.view!!.findViewById<View>(R.id.noAssetsFoundLayout)!!.visibility = View.VISIBLE
                    // The listener is removed before cancel. Otherwise the end callback would run
                    // and set the button visible while the hide is starting.
                    if (fragment.showAnim != null) {
                        fragment.showAnim!!.setAnimationListener(null)
                        fragment.showAnim!!.cancel()
                        fragment.showAnim = null
                    }
                    // The hide starts only if the button is not already gone and no hide is
                    // running, so repeated zero-result keystrokes do not restart it.
                    if (fragment.view!!.findViewById<View>(R.id.btnViewInMap)!!.visibility != View.GONE && fragment.hideAnim == null) {
                        fragment.hideAnim = AnimationUtils.loadAnimation(fragment.requireContext(),
                                R.anim.hide_slide_down)
                        fragment.hideAnim!!.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation) {

                            }

                            override fun onAnimationEnd(animation: Animation) {
                                // The button is set to GONE only at the end, so the slide-down
                                // stays visible. Clearing hideAnim lets a later zero-result filter
                                // start a new hide.
                                fragment.view!!.findViewById<View>(R.id.btnViewInMap)!!.visibility = View.GONE
                                fragment.hideAnim = null
                            }

                            override fun onAnimationRepeat(animation: Animation) {

                            }

                        })

                        fragment.view!!.findViewById<View>(R.id.btnViewInMap)!!.startAnimation(fragment.hideAnim!!)
                    }
                } else {
                    fragment.view!!.findViewById<View>(R.id.noAssetsFoundLayout)!!.visibility = View.GONE

                    // With matches, the button appears only for a non-empty query. An empty query,
                    // which shows the full list, hides it instead.
                    if (newText.isNotEmpty()) {

                        if (fragment.hideAnim != null) {
                            fragment.hideAnim!!.setAnimationListener(null)
                            fragment.hideAnim!!.cancel()
                            fragment.hideAnim = null
                        }
                        // This mirrors the hide guard: no restart while a show is running, and no
                        // show if the button is already visible.
                        if (fragment.view!!.findViewById<View>(R.id.btnViewInMap)!!.visibility != View.VISIBLE && fragment.showAnim == null) {
                            fragment.showAnim = AnimationUtils.loadAnimation(fragment.requireContext(),
                                    R.anim.show_slide_up)

                            fragment.showAnim!!.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationStart(animation: Animation) {

                                }

                                override fun onAnimationEnd(animation: Animation) {
                                    fragment.view!!.findViewById<View>(R.id.btnViewInMap)!!.visibility = View.VISIBLE
                                    fragment.showAnim = null
                                }

                                override fun onAnimationRepeat(animation: Animation) {

                                }
                            })

                            fragment.view!!.findViewById<View>(R.id.btnViewInMap)!!.startAnimation(fragment.showAnim)
                        }
                    } else {
                        // An empty query with matches takes the same hide path as zero matches.
                        if (fragment.showAnim != null) {
                            fragment.showAnim!!.setAnimationListener(null)
                            fragment.showAnim!!.cancel()
                            fragment.showAnim = null
                        }
                        if (fragment.view!!.findViewById<View>(R.id.btnViewInMap)!!.visibility != View.GONE && fragment.hideAnim == null) {
                            fragment.hideAnim = AnimationUtils.loadAnimation(fragment.requireContext(),
                                    R.anim.hide_slide_down)
                            fragment.hideAnim!!.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationStart(animation: Animation) {

                                }

                                override fun onAnimationEnd(animation: Animation) {

                                    fragment.view!!.findViewById<View>(R.id.btnViewInMap)!!.visibility = View.GONE
                                    fragment.hideAnim = null
                                }

                                override fun onAnimationRepeat(animation: Animation) {

                                }

                            })

                            fragment.view!!.findViewById<View>(R.id.btnViewInMap)!!.startAnimation(fragment.hideAnim!!)
                        }
                    }
                }
            })
            // The map adapter gets the same text, but its count is only logged and does not change
            // the UI.
            fragment.mapListAdapter!!.filter.filter(newText) { count -> Log.d("FILTER", "Map Count: $count") }
        }

        return true
    }

    /**
     * For example, previous null and new "" gives false, so nothing is filtered. Previous null and
     * new "ab" gives true. Previous "ab" and new "ab" gives false. Previous "ab" and new "" gives
     * true, so clearing the query filters again.
     */
    private fun doFilter(newText: String, previousText: String?): Boolean {
        return previousText == null && newText.isNotEmpty()
                || previousText != null && previousText != newText
    }
}
