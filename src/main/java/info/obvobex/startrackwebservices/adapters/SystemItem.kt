/*
 * Holds a titled group of alerts tagged with the SYSTEM type.
 */
package info.obvobex.startrackwebservices.adapters

import info.obvobex.startrackwebservices.models.Alert

class SystemItem(alerts : List<Alert>, title : String)
    : GroupItem(alerts, Type.SYSTEM, title)
