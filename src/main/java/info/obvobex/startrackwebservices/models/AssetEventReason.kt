/*
 * Labelled reason attached to each AssetEvent, decoded from its nested reason object.
 */
package info.obvobex.startrackwebservices.models

data class AssetEventReason(val id: Int, val label: String)
