/*
 * A group item for one asset, titled by the asset's description and holding its alerts.
 */
package info.obvobex.startrackwebservices.adapters

import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.AssetModel

class AssetItem(
    val asset: AssetModel,
    alerts: List<Alert>
) : GroupItem(alerts, Type.ASSET, asset.description)
