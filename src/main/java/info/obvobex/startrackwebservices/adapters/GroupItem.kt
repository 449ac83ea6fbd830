/*
 * A list item that carries a list of alerts.
 */
package info.obvobex.startrackwebservices.adapters

import info.obvobex.startrackwebservices.models.Alert

open class GroupItem(
    val alerts: List<Alert>,
    type: Type,
    title: String = ""
) : Item(type, title)
