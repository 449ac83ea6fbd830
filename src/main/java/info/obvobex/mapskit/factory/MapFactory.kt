/*
 * Picks which map SDK to initialize and builds the matching Maps implementation. When init gets a
 * preferred type, it records that preference through CheckServiceAvailable and initializes that
 * SDK. Without one, it initializes whichever service CheckServiceAvailable reports.
 * createAndGetMap decides only from the DistributeType passed to it.
 */
package info.obvobex.mapskit.factory

import android.content.Context
import com.huawei.hms.maps.MapsInitializer
import info.obvobex.mapskit.utils.CheckServiceAvailable
import info.obvobex.mapskit.utils.DistributeType
import info.obvobex.mapskit.utils.MapType
import com.google.android.gms.maps.MapsInitializer as GoogleMapsInitializer

class MapFactory {
	companion object {

		fun createAndGetMap(context: Context, type: DistributeType, mapType: MapType): Maps {
			// Any type other than HUAWEI_SERVICES, including a new enum value, falls back to the
			// Google implementation.
			return when (type) {
				DistributeType.HUAWEI_SERVICES -> {
					HuaweiMapsImpl(context, mapType)
				}
				else -> {
					GoogleMapsImpl(context, mapType)
				}
			}
		}


		fun init(context: Context, apiKey: String, preferredDistributeType: DistributeType? = null) {
			if (preferredDistributeType != null) {
				CheckServiceAvailable.setPreferredDistributeType(context, preferredDistributeType)
				// The Huawei SDK is initialized and then given apiKey; the Google path ignores
				// apiKey and asks for the LATEST renderer with a null callback.
				if (DistributeType.HUAWEI_SERVICES == preferredDistributeType) {
					MapsInitializer.initialize(context)
					MapsInitializer.setApiKey(apiKey)
				} else {
					GoogleMapsInitializer.initialize(context, GoogleMapsInitializer.Renderer.LATEST, null)
				}
			} else {
				// In this branch the detected service decides and no preference is recorded.
				when (CheckServiceAvailable.getAvailableService(context)) {
					DistributeType.HUAWEI_SERVICES -> {
						MapsInitializer.initialize(context)
						MapsInitializer.setApiKey(apiKey)
					}
					else -> {
						GoogleMapsInitializer.initialize(context, GoogleMapsInitializer.Renderer.LATEST, null)
					}
				}
			}
		}

	}

}
