/*
 * Renders one EventItem for a fixed sample AssetEvent, stamped with the current time in seconds,
 * with an empty map and both flags false; lambda_2 calls it as preview content.
 */
package info.obvobex.startrackwebservices.assetprofile

import androidx.compose.runtime.Composable

import info.obvobex.startrackwebservices.models.AssetEvent
import info.obvobex.startrackwebservices.models.AssetEventReason

internal object ComposableSingletonsAssetEventListFragmentKt2 {
   @Composable
   fun invoke() {
      EventItem(AssetEvent(1L, 14.9, -90.7, System.currentTimeMillis() / 1000, 0.0, 100L, "1 Calle Ejemplo 5-10 Z9", 0, 0, 5000L, AssetEventReason(1, "Reporte por tiempo, sigue parado")), emptyMap(), false, false)
   }
}
