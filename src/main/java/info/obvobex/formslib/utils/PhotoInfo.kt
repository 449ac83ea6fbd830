/*
 * Holds whether a photo came from the gallery and its capture epoch, serialized with Gson.
 */
package info.obvobex.formslib.utils

import com.google.gson.annotations.SerializedName

data class PhotoInfo(
    @SerializedName("from_gallery")
    val fromGallery: Boolean,
    @SerializedName("epoch_taken")
    val epochTaken: Long
)
