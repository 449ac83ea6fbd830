/*
 * Wraps a Kotlin (View) -> Unit function as a View.OnClickListener, forwarding each click.
 */
package info.obvobex.lib.jobs

import android.view.View

class ViewOnClickListenerAdapter(private val function: (View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        function(view)
    }
}
