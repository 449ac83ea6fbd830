/*
 * Lays out a row 13dp below the parent's top, horizontally between the icon and the time element,
 * with 16dp of space on each side.
 */
package info.obvobex.startrackwebservices.assetprofile

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class ConstrainTimeRow(
    private val icon: ConstrainedLayoutReference,
    private val time: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) { 
            scope.top.linkTo(scope.parent.top, margin = 13.0.dp)
            scope.start.linkTo(icon.end, margin = 16.0.dp)
            scope.end.linkTo(time.start, margin = 16.0.dp)
            // The width fills whatever space remains between the icon and the time element. There
            // is no bottom link, so the height follows the content.
            scope.width = Dimension.fillToConstraints
        }
}
