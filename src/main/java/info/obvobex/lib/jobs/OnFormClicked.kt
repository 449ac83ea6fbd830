/*
 * A View click function with an empty body; invoking it has no effect.
 */
package info.obvobex.lib.jobs

import android.view.View

internal object OnFormClicked : (View) -> Unit {
    override fun invoke(view: View) {
    }
}
