/*
 * Suspending helper that encodes the picked image and uploads it as the current asset's photo
 * through the app's API.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.AssetProfileActivity
import android.net.Uri
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.UpdateDriverResponse
import info.obvobex.startrackwebservices.util.EncodingTools

inline suspend fun AssetProfileActivity.launchUploadAssetPhotoResult(uri: Uri): UpdateDriverResponse? {
    val app = applicationContext as StartrackApp
    val encodedPhoto = EncodingTools.getEncodedBitmap(app, uri.toString())
    // If encoding yields null, no request is made and the caller gets null.
    return if (encodedPhoto != null) {
        app.api.updateAsset(asset.id, null, encodedPhoto)
    } else null
}
