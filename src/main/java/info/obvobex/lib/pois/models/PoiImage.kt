package info.obvobex.lib.pois.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Simple POI Image model class
 */
@Parcelize
data class PoiImage(

        /** unique local id */
        var localId: Long = 0,

        /** unique server id. Only set after image was uploaded */
        var serverID: Long? = null,

        /** image URI as a [String] */
        var uri: String,

        /** ID of POI this image belongs to */
        var localPoiId: Long = 0,

        /** Server-ID of POI this image belongs to */
        var poiId: Long = 0,

        /** flag indicating if image has been removed */
        var isRemoved: Boolean = false

): Parcelable
