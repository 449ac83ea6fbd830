/*
 * Places a composable from the parent's top down to 2dp above the referenced icon, sharing the
 * icon's start and end edges.
 */
package info.obvobex.startrackwebservices.assetprofile

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class ConstrainIcon(
    private val icon: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) { 
        scope.top.linkTo(scope.parent.top)
        scope.start.linkTo(icon.start)
        scope.end.linkTo(icon.end)
        scope.bottom.linkTo(icon.top, margin = 2.0.dp)
        // The height fills the space between the parent's top and the icon's top, so it shrinks as
        // the icon moves up.
        scope.height = Dimension.fillToConstraints
    }
}
