/*
 * Configures an Anko alert that lists photo options under a title and routes taps to
 * PhotoOptionSelected.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.AssetProfileActivity
import info.obvobex.startrackwebservices.R
import org.jetbrains.anko.AlertBuilder

class PhotoOptionsBuilder(private val itemsArray: List<String>,
                          private val itemsIds: IntArray,
                          private val imageId: String?,
                          private val activity: AssetProfileActivity
) : (AlertBuilder<*>) -> Unit {
        override fun invoke(builder: AlertBuilder<*>) {
            builder.titleResource = R.string.photo_options
            // itemsArray and itemsIds must line up by position, because the handler indexes
            // itemsIds with the tapped position.
            builder.items(itemsArray, PhotoOptionSelected(itemsIds, imageId, activity))
        }
    }
