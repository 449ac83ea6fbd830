/*
 * Uploads a new asset photo. A progress dialog is shown first. The image at the path is then
 * reduced and encoded on the IO dispatcher and sent. The response and bitmap go back to the
 * activity.
 */
package info.obvobex.startrackwebservices

import android.app.ProgressDialog
import android.graphics.Bitmap
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.util.EncodingTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AssetProfileActivity.launchUploadAssetPhotoTask(
    path: String,
    orientation: Int,
    bitmap: Bitmap
) {
    progressDialog?.cancel()
    progressDialog = ProgressDialog.show(this, null, getString(R.string.updating_photo), true, false)
    val response = withContext(Dispatchers.IO) {
        val app = applicationContext as StartrackApp
        // The image is encoded before the API is accessed
        val encodedImage = EncodingTools.reduceAndEncodeImage(path, orientation)
        app.api.updateAsset(
            asset.id,
            null,
            encodedImage
        )
    }
    assetPhotoUploaded(response, bitmap)
}
