/*
 * Pins a composable to the parent's top-start corner, 16dp in from each edge, and leaves its size
 * to its content.
 */
package info.obvobex.startrackwebservices.assetprofile

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope

internal class ConstrainTopStart() : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) { 
        scope.top.linkTo(scope.parent.top, margin = 16.0.dp)
        scope.start.linkTo(scope.parent.start, margin = 16.0.dp)
    }
}
