/*
 * Orders asset-distance pairs by ascending distance, so sorting with it puts the nearest asset
 * first.
 */
package info.obvobex.startrackwebservices

class DistanceComparator : Comparator<PlaceProfileActivity.AssetDistancePair> {
    override fun compare(
        o1: PlaceProfileActivity.AssetDistancePair,
        o2: PlaceProfileActivity.AssetDistancePair
    ): Int = compareValues(o1.distance, o2.distance)
}
