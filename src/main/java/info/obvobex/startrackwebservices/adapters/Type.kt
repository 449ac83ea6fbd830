/*
 * Row kinds used to tag list items, for example SYSTEM for SystemItem.
 */
package info.obvobex.startrackwebservices.adapters

enum class Type {
    HEADER,
    TOP_HEADER,
    ALERT,
    ASSET,
    ALERT_GROUP,
    SYSTEM
}
