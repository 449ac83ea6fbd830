package info.obvobex.startrackwebservices.http

import info.obvobex.startrackwebservices.models.CommandHistoryItem

/**
 * Represents a list of CommandHistory items.
 *
 * @param data list of CommandHistoryItem
 */
data class CommandHistoryItemsResponse(
    val data: List<CommandHistoryItem>? = null,
): StsaApiResponse()
