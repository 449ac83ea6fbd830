/*
 * Adds and removes a fragment with fade animations. show adds it to a container under a tag and
 * puts the transaction on the back stack, so Back undoes it; dismiss removes it through its own
 * fragment manager.
 */
package info.obvobex.startrackwebservices

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

fun Fragment.show(manager: FragmentManager, containerId: Int, tag: String, animate: Boolean = true){
    manager.beginTransaction().apply{
        if(animate) setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
        add(containerId, this@show, tag)
        addToBackStack(null)
        commit()
    }
}

fun Fragment.dismiss(allowStateLoss: Boolean = false, animate: Boolean = true) {
    // requireFragmentManager throws when the fragment is not attached. A plain commit after state
    // is saved throws, which allowStateLoss avoids by using commitAllowingStateLoss.
    requireFragmentManager().beginTransaction().apply {
        if(animate) setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
        remove(this@dismiss)
        if (allowStateLoss) commitAllowingStateLoss() else commit()
    }
}
