package info.obvobex.startrackwebservices.assetprofile

import androidx.compose.runtime.Composable

/**
 * Holds the preview lambdas; each one only delegates to a singleton object so the content is built
 * once.
 */
object ComposableSingletonsAssetEventListFragmentKt {
   // Preview content: a sample event header
   internal val lambda_1: @Composable () -> Unit = { ComposableSingletonsAssetEventListFragmentKt1.invoke() }

   // Preview content: a sample event item
   internal val lambda_2: @Composable () -> Unit = { ComposableSingletonsAssetEventListFragmentKt2.invoke() }
}
