/*
 * Encodes the chosen image from its URI and sends it as the driver's new photo. A null encoding or
 * any exception gives null, which the caller reports as a failure with no server message.
 */
package info.obvobex.startrackwebservices

import android.net.Uri

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.UpdateDriverResponse
import info.obvobex.startrackwebservices.util.EncodingTools

suspend fun DriverActivity.launchUploadDriverPhotoResult(app: StartrackApp, uri: Uri) : UpdateDriverResponse? {
    return try {
        val bmpStr = EncodingTools.getEncodedBitmap(app, uri.toString())
        // The driver id comes from the activity's driver, not from a parameter, so the activity
        // must already hold its driver.
        if(bmpStr != null) app.api.updateDriverPhoto(this.driver.id, bmpStr)
        else null
    } catch(e:Exception){
        e.printStackTrace()
        null
    }
}
