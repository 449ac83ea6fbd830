/*
 * Shows one asset's events as a paged list grouped by day, drawn as a vertical timeline.
 * EventsView gets a view model per asset id and mirrors its LiveData state into Compose state. It
 * groups the loaded events into day sections with sticky headers and adds a footer row. That
 * footer either offers a retry, shows an empty-list message, or shows a spinner that asks the view
 * model for the next page. EventItem draws one row with connecting lines, and EventHeader draws a
 * day title. dayTitle turns epoch seconds into the header text.
 */
package info.obvobex.startrackwebservices.assetprofile

import android.content.Context

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetEvent
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.CustomEventReason
import info.obvobex.startrackwebservices.ui.theme.Gray200
import info.obvobex.startrackwebservices.ui.theme.GrayBackground
import info.obvobex.startrackwebservices.ui.theme.TextDarkGray
import info.obvobex.startrackwebservices.ui.theme.TextGray500
import info.obvobex.startrackwebservices.util.LocationEventHelper
import info.obvobex.startrackwebservices.util.images.IconUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * An asset's events, newest first, under a header per day; the next page loads when the end of the list
 * shows.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EventsView(context: Context, asset: AssetModel) {
    // The view model is rebuilt only when the asset id changes, so recomposition keeps the same
    // instance.
    val viewModel = remember(asset.id) {
        // When the context can hold view models, the per-asset key "events_<id>" keeps each
        // asset's list separate and lets it survive configuration changes. Otherwise the factory
        // builds an unretained instance.
        val factory = AssetProfileViewModelFactory(context.applicationContext as StartrackApp, asset)
        (context as? ViewModelStoreOwner)
            ?.let { ViewModelProvider(it, factory).get("events_${asset.id}", AssetProfileViewModel::class.java) }
            ?: factory.create(AssetProfileViewModel::class.java)
    }
    // This starts from the current LiveData value, or an empty default before the first emission,
    // so the first frame does not wait for the observer.
    var uiState by remember { mutableStateOf(viewModel.uiState.value ?: AssetProfileViewModel.UiState()) }
    // The observer is added when the view model enters composition and removed on dispose. This
    // keeps an observeForever registration from outliving the screen or piling up when the asset
    // changes.
    DisposableEffect(viewModel) {
        val observer = Observer<AssetProfileViewModel.UiState> { uiState = it }
        viewModel.uiState.observeForever(observer)
        onDispose { viewModel.uiState.removeObserver(observer) }
    }

    // groupBy keeps the list's order: days appear in the order of their first event, and events
    // keep their order within a day. Events from different parts of the list that fall on the same
    // day share one section.
    val days = uiState.events.groupBy { dayTitle(it.dateEpoch) }
    LazyColumn(Modifier.fillMaxWidth()) {
        days.forEach { (title, dayEvents) ->
            val header = StickyHeaderContent(title)
            // Each day title sticks to the top while that day's events scroll under it.
            stickyHeader { with(header) { invoke() } }
            val content = EventsListItemContent(dayEvents, uiState, dayEvents)
            // Keys come from event ids, and Compose requires them to be unique across the whole
            // list, not just within one day.
            items(
                count = dayEvents.size,
                key = EventsListItemKey({ _, item -> (item as AssetEvent).id }, dayEvents),
                contentType = EventsListContentType(dayEvents)
            ) { index -> with(content) { invoke(index) } }
        }
        // The footer is always the last row, so it only composes once the user scrolls to the end.
        item {
            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                // The error case is checked first, so a failed page shows the retry button even if
                // the end was reached before.
                when {
                    uiState.errorLoadingList -> TextButton(onClick = { viewModel.fetchNextEvents() }) {
                        Text(stringResource(R.string.events_not_loaded_assetprofile))
                    }
                    // At the end of a non-empty list the footer stays blank; the message shows
                    // only when no events were loaded at all.
                    uiState.endOfList -> if (uiState.events.isEmpty()) {
                        Text(stringResource(R.string.no_events_assetprofile), color = TextGray500)
                    }
                    else -> {
                        CircularProgressIndicator()
                        // This is keyed on the event count, so it fetches once when the spinner
                        // first appears and again after each page grows the list. A page that adds
                        // nothing does not refetch by itself.
                        LaunchedEffect(uiState.events.size) { viewModel.fetchNextEvents() }
                    }
                }
            }
        }
    }
}

/**
 * One event on the timeline: its icon on the line, what happened and where, and the time.
 */
@Composable
fun EventItem(
    event: AssetEvent,
    customEventReasons: Map<Int, CustomEventReason>,
    isFirstEvent: Boolean,
    isLastEvent: Boolean
) {
    val reasonId = event.reason.id
    // Custom reasons carry flags in their id. Those are stripped before looking up the
    // user-defined name, and the built-in label is used when no entry matches.
    val label = if (LocationEventHelper.isCustomEvent(reasonId)) {
        customEventReasons[LocationEventHelper.removeFlags(reasonId)]?.name ?: event.reason.label
    } else {
        event.reason.label
    }
    ConstraintLayout(Modifier.fillMaxWidth().background(Color.White)) {
        val (lineAbove, icon, lineBelow, titleRow, place, time) = createRefs()
        // Leaving out the line above the first event and below the last makes the timeline start
        // and end at an icon. In between, the lines join each icon to its neighbours.
        if (!isFirstEvent) {
            Box(Modifier.width(2.dp).background(Gray200).constrainAs(lineAbove, ConstrainIcon(icon)))
        }
        Icon(
            painterResource(IconUtils.resolveIconRes(reasonId, customEventReasons)),
            contentDescription = label,
            tint = IconUtils.resolveIconColor(reasonId, customEventReasons),
            modifier = Modifier.size(24.dp).constrainAs(icon, ConstrainTopStart())
        )
        if (!isLastEvent) {
            Box(Modifier.width(2.dp).background(Gray200).constrainAs(lineBelow, ConstrainBelowIcon(icon)))
        }
        // Epoch seconds times 1000 give milliseconds, e.g. 90 becomes 90000. The result is shown
        // as a 24-hour time in the device's default time zone.
        Text(
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(event.dateEpoch * 1000)),
            color = TextGray500,
            fontSize = 13.sp,
            modifier = Modifier.constrainAs(time, ConstrainTopEnd())
        )
        // The bold title is constrained against both the icon and the time.
        Column(Modifier.constrainAs(titleRow, ConstrainTimeRow(icon, time))) {
            Text(label, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        }
        // The bottom padding spaces this event from the next one.
        Text(
            event.placeName,
            color = TextDarkGray,
            fontSize = 13.sp,
            modifier = Modifier.constrainAs(place, ConstrainTitle(titleRow)).padding(bottom = 16.dp)
        )
    }
}

/**
 * The day the events below it happened.
 */
@Composable
fun EventHeader(title: String) {
    Text(
        title,
        color = TextDarkGray,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxWidth().background(GrayBackground).padding(horizontal = 16.dp, vertical = 6.dp)
    )
}

/**
 * Uses the device's time zone and locale, so the same event can fall under a different day header
 * on another device. Upper-casing with the default locale gives a header with the weekday, day,
 * month name and year in capitals.
 */
private fun dayTitle(epochSeconds: Long): String =
    SimpleDateFormat("EEE d MMMM yyyy", Locale.getDefault()).format(Date(epochSeconds * 1000))
        .uppercase(Locale.getDefault())
