/*
 * A group item holding alerts that share a type, titled by that type.
 */
package info.obvobex.startrackwebservices.adapters

import info.obvobex.startrackwebservices.models.Alert

class AlertTypeItem(
    title: String,
    alerts: List<Alert>
) : GroupItem(alerts, Type.ALERT_GROUP, title)
