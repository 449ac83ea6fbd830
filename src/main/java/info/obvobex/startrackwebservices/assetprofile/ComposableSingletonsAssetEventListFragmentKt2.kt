/*
 * Renders an EventHeader with a fixed date label; lambda_1 calls it as preview content.
 */
package info.obvobex.startrackwebservices.assetprofile

import androidx.compose.runtime.Composable

internal object ComposableSingletonsAssetEventListFragmentKt1 {
   @Composable
   fun invoke() {
      EventHeader("JUE 12 ENERO 2022")
   }
}
