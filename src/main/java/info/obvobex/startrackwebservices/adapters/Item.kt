/*
 * A base list item with a type, a title and an optional alert.
 */
package info.obvobex.startrackwebservices.adapters

import info.obvobex.startrackwebservices.models.Alert

open class Item(
    val type: Type,
    val title: String = "",
    val alert: Alert? = null
)
