/*
 * Orders geofence groups by name, ignoring case, by lowercasing both names with the default locale
 * before comparing them.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.models.GeofenceGroup

import java.util.Locale

internal class PlacesFragmentDeletePoiGroupComparator : java.util.Comparator<GeofenceGroup> {

    override fun compare(o: GeofenceGroup, o1: GeofenceGroup): Int =
        compareValues(o.name.lowercase(Locale.getDefault()), o1.name.lowercase(Locale.getDefault()))

}
