/*
 * Top-level composable lambdas for the command list screen, each created once as a value: a white
 * back-arrow icon, two 32 dp spacers for the top and bottom of a lazy list, and a preview that
 * renders CommandList with two sample items.
 */
package info.obvobex.startrackwebservices.commands

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.CommandHistoryItem

/**
 * The content description is a localized string resource, and the tint is white regardless of
 * theme.
 */
internal val backArrowIcon: @Composable (() -> Unit) = {
    Icon(Icons.Default.ArrowBack, stringResource(R.string.back), tint = Color.White)
}

/**
 * The LazyItemScope receiver lets it be passed directly as a lazy list item's content.
 */
internal val listTopSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(32.dp))
}

internal val listBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(32.dp))
}

internal val commandListPreview: @Composable (() -> Unit) = {
    CommandList(
        listOf(
            CommandHistoryItem(
                1L,
                "Desbloquear Ignición (permite encender el motor)",
                -300,
                "Ana",
                1234566L,
                1234580L
            ),
            CommandHistoryItem(
                2L,
                "Desbloquear Ignición (permite encender el motor)",
                -200,
                "Luis",
                1234566L,
                1234580L
            )
        )

    )
}
