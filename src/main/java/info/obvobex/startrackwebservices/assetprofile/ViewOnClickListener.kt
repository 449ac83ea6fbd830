/*
 * Lets a Kotlin lambda serve as a View.OnClickListener for clicked views.
 */
package info.obvobex.startrackwebservices.assetprofile

import android.view.View

class ViewOnClickListener(private val function : (View) -> Unit) : View.OnClickListener {

    override fun onClick(view: View) {
        function(view)
    }
}
