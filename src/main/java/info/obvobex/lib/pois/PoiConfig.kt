/*
 * Holds library settings; the useAsAddress flag defaults to true and is passed into view models.
 */
package info.obvobex.lib.pois

data class PoiConfig(
    val useAsAddress: Boolean = true
)
