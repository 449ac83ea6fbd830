/*
 * Places a composable 2dp below the referenced icon, sharing the icon's start and end edges and
 * reaching down to the parent's bottom.
 */
package info.obvobex.startrackwebservices.assetprofile

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class ConstrainBelowIcon(
    private val icon: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) { 
        scope.top.linkTo(icon.bottom, margin = 2.0.dp)
        scope.start.linkTo(icon.start)
        scope.end.linkTo(icon.end)
        scope.bottom.linkTo(scope.parent.bottom)
        // The height spans the whole gap between the two vertical links, not the content's own
        // height.
        scope.height = Dimension.fillToConstraints
    }
}
