/*
 * Places a composable 4dp below the referenced title, aligned to the title's start and end edges,
 * with its bottom tied to the parent's bottom.
 */
package info.obvobex.startrackwebservices.assetprofile

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class ConstrainTitle(
    private val title: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) { 
            scope.top.linkTo(title.bottom, margin = 4.0.dp)
            scope.start.linkTo(title.start)
            scope.end.linkTo(title.end)
            scope.bottom.linkTo(scope.parent.bottom, margin = 0.0.dp)
            // The width matches the span between the title's edges. Height is left at its default,
            // so the element keeps its content height within the vertical links.
            scope.width = Dimension.fillToConstraints
        }
}
