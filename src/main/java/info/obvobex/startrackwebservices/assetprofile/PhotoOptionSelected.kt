/*
 * Click handler for the photo options list: it turns the tapped position into an action id, then
 * opens the full image, starts capture or selection, or clears the shown asset photo.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.AssetProfileActivity
import android.content.DialogInterface
import android.widget.ImageView
import info.obvobex.startrackwebservices.ImageActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import org.jetbrains.anko.startActivity

class PhotoOptionSelected(private val itemsIds: IntArray,
                          private val imageId: String?,
                          private val activity: AssetProfileActivity)
    : (DialogInterface, Int) -> Unit {
    
     override fun invoke(dialog: DialogInterface, which: Int) {
        // The position is looked up in itemsIds, so list positions and action ids can differ; ids
        // other than 0 to 3 do nothing.
        when (itemsIds[which]) {
            // Viewing is skipped when no image id is known.
            0 -> imageId?.let {
                activity.startActivity<ImageActivity>(
                    "photo_id" to imageId,
                    "entity" to StartrackApp.TripEntities.ASSET_ENTITY,
                    "title" to activity.asset.description
                )
            }

            1 -> activity.tryToTakePhoto()
            2 -> activity.tryToSelectPhoto()
            // Removal only resets the image view and flag locally; no API call is made here.
            3 -> {
                activity.findViewById<ImageView>(R.id.imgAsset)
                    .setImageResource(R.drawable.asset_profile_image_placeholder)
                activity.hasAssetPhoto = false
            }
        }
    }
}
