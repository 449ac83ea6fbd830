/*
 * Pins a composable to the parent's top-end corner, 16dp in from each edge, and leaves its size to
 * its content.
 */
package info.obvobex.startrackwebservices.assetprofile

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope

internal class ConstrainTopEnd() : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) { 
        scope.top.linkTo(scope.parent.top, margin = 16.0.dp)
        scope.end.linkTo(scope.parent.end, margin = 16.0.dp)
    }
}
