/*
 * Pairs an asset with a mutable flag marking it selected in the picker.
 */
package info.obvobex.startrackwebservices.createticket

import info.obvobex.startrackwebservices.models.AssetModel

internal data class SelectableAsset (
    val asset: AssetModel,
    var selected: Boolean
  )
