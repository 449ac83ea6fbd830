/*
 * Adapts a Kotlin lambda to View.OnClickListener, passing each clicked view to it.
 */
package info.obvobex.startrackwebservices.fragments

import android.view.View

class ViewOnClickListenerWrapper (private val function: (View)->Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        function.invoke(v)
    }
}
