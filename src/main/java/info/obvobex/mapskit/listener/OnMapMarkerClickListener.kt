/*
 * Callback that receives a clicked marker's title and snippet as strings.
 */
package info.obvobex.mapskit.listener

interface OnMapMarkerClickListener {

    fun onMarkerClick(markerTitle: String, markerSnippet: String)

}
