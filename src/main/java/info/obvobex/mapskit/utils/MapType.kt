/*
 * Two choices for how a map is hosted: as a view or as a fragment.
 */
package info.obvobex.mapskit.utils

enum class MapType {
    MAP_VIEW,
    MAP_FRAGMENT,
}
