/*
 * Shows the command history of one vehicle as a screen with a back button in the top bar.
 * CommandListScreen collects the view model's state flow and switches between a spinner, a
 * message, or the list. CommandList lays out the rows with a spacer before and after them and a
 * divider under each row. CommandRow shows a command's description, its claimed state in its own
 * colour, the sender when known, and the queued and sent times.
 */
package info.obvobex.startrackwebservices.commands

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.CommandHistoryItem
import info.obvobex.startrackwebservices.ui.theme.TextGray500
import info.obvobex.startrackwebservices.ui.theme.ThemeBlue
import java.text.DateFormat
import java.util.Date

/**
 * The commands sent to one vehicle, newest first, with who sent them and their state.
 */
@Composable
internal fun CommandListScreen(viewModel: CommandListViewModel, vehicleName: String, onBack: () -> Unit) {
    // collectAsState recomposes the screen each time the view model emits a new state.
    val state by viewModel.state.collectAsState()
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(vehicleName, color = Color.White) },
            navigationIcon = { IconButton(onClick = onBack, content = backArrowIcon) },
            backgroundColor = ThemeBlue
        )
    }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // Binding the state to a local lets the smart cast expose error and data in each
            // branch.
            when (val current = state) {
                is CommandListViewModel.CommandsListState.Loading -> CircularProgressIndicator()
                is CommandListViewModel.CommandsListState.Error -> Text(
                    stringResource(if (current.error == CommandListViewModel.ErrorType.NO_DATA)
                        R.string.no_commands_history_assetprofile else R.string.commands_not_loaded_assetprofile),
                    color = TextGray500
                )
                is CommandListViewModel.CommandsListState.Success ->
                    if (current.data.isEmpty()) {
                        Text(stringResource(R.string.no_commands_history_assetprofile), color = TextGray500)
                    } else {
                        CommandList(current.data)
                    }
            }
        }
    }
}

@Composable
internal fun CommandList(items: List<CommandHistoryItem>) {
    LazyColumn(Modifier.fillMaxSize()) {
        item(content = listTopSpacer)
        // Rows are keyed by command id, so ids must be unique within the list.
        items(items, key = { it.id }) { item ->
            CommandRow(item)
            // Every row, including the last, gets a divider below it.
            Divider()
        }
        item(content = listBottomSpacer)
    }
}

@Composable
private fun CommandRow(item: CommandHistoryItem) {
    val context = LocalContext.current
    // The format uses the default locale's medium date and short time styles, and is rebuilt on
    // each composition.
    val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    Column(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp)) {
        // A command without a description still gets its bold title line, left empty.
        Text(item.description ?: "", fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Row {
            // The claimed value chooses both the text and the colour, and the colour is read as an
            // ARGB int.
            Text(
                CommandHistoryItem.claimedMeaning(context, item.claimed),
                color = Color(CommandHistoryItem.claimedColor(context, item.claimed)),
                fontSize = 13.sp,
                modifier = Modifier.padding(end = 12.dp)
            )
            // The sender's name appears only when the item has one.
            item.user?.let { Text(it, color = TextGray500, fontSize = 13.sp) }
        }
        // Seconds are multiplied by 1000 for Date, e.g. 60 becomes 60000 milliseconds.
        Text(
            stringResource(R.string.command_queued_assetprofile, format.format(Date(item.queuedTimeSeconds * 1000))),
            color = TextGray500, fontSize = 12.sp
        )
        // A sent time of zero or less counts as not sent yet, so that line is left out.
        if (item.sentTimeSeconds > 0) {
            Text(
                stringResource(R.string.command_sent_assetprofile, format.format(Date(item.sentTimeSeconds * 1000))),
                color = TextGray500, fontSize = 12.sp
            )
        }
    }
}
