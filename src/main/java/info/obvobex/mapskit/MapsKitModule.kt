/*
 * Contract for reporting the map kit type and an integer map type.
 */
package info.obvobex.mapskit

import info.obvobex.mapskit.factory.Maps

interface MapsKitModule {

	fun getMapKitType(): Maps.Type

	fun getMapType(): Int

}
