/*
 * Suspend wrapper that asks the given fragment to refresh its asset lists.
 */
package info.obvobex.startrackwebservices.assetslist

suspend fun assetsUpdateCoroutine(fragment: AssetsFragment) {
    fragment.updateAssetsLists()
}
