package info.obvobex.formslib.wizard.ui

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * Information about picture made.
 *
 * Storage formats:
 *
 * List<PhotoInfo>
 * Map<Int, PhotoInfo>
 *
 * A single PhotoInfo object is also accepted by both parsers.
 */
data class PhotoInfo(
    val uri: String,
    val path: String?,
    @SerializedName("from_gallery")
    var fromGallery: Boolean?,
    @SerializedName("epoch_taken")
    var epochTaken: Long?,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the reads in Creator exactly: uri, path, then each nullable
     * value as a presence int (0 absent, 1 present) followed by its value only when present.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uri)
        parcel.writeString(path)
        if (fromGallery == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // A Boolean has no direct parcel form, so it is stored as an int; Creator treats any
            // nonzero int as true.
            parcel.writeInt(if (fromGallery == true) 1 else 0)
        }
        if (epochTaken == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The presence flag is written before the long so the reader knows whether to consume
            // eight more bytes.
            parcel.writeLong(epochTaken!!)
        }
    }

    class Creator : Parcelable.Creator<PhotoInfo> {
        override fun createFromParcel(parcel: Parcel): PhotoInfo {
            // Arguments are evaluated in order, which keeps the reads aligned with writeToParcel.
            // uri must have been written non-null or the !! throws.
            return PhotoInfo(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt().let { present ->
                    if (present == 0) {
                        // absent
                        null
                    } else {
                        // Only read when the presence flag was nonzero; reading unconditionally
                        // would shift every later field.
                        parcel.readInt() != 0
                    }
                },
                parcel.readInt().let { present ->
                    if (present == 0) {
                        // absent
                        null
                    } else {
                        parcel.readLong()
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<PhotoInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PhotoInfo> = Creator()

        /**
         * Parses a given source to a list of photo info items.
         *
         * @param src GSON stringified representation of one or more PhotoInfo items.
         * @return A list of PhotoInfo objects or an empty list if parsing failed.
         */
        fun parseList(gson: Gson, src: String): List<PhotoInfo> {
            if (src.isBlank()) {
                return emptyList()
            }

            // Attempt to unmarshal array format.
            try {
                // Tried first because the list form is the primary storage format. A single object
                // fails here with JsonParseException and falls through.
                return gson.fromJson(
                    src,
                    object : TypeToken<List<PhotoInfo>>() {}.type,
                )
            } catch (e: JsonParseException) {
                // Do nothing.
            }

            // Attempt to unmarshal single-item format.
            try {
                // A lone object becomes a one-element list. Input that parses as neither falls to
                // the empty list rather than throwing.
                return listOf(
                    gson.fromJson(
                        src,
                        PhotoInfo::class.java,
                    )
                )
            } catch (e: JsonParseException) {
                // Do nothing and continue to fallback.
            }

            // Fallback - unstructured data.
            return emptyList()
        }

        /**
         * Parses a given source to a map of photo info items.
         *
         * @param src GSON stringified representation of one or more PhotoInfo items.
         * @return A map of PhotoInfo objects or an empty map if parsing failed.
         */
        fun parseMap(gson: Gson, src: String): Map<Int, PhotoInfo> {
            if (src.isBlank()) {
                return emptyMap()
            }

            // Attempt to unmarshal map format.
            try {
                // Gson converts the JSON object's string keys into Int keys, so "0" becomes 0;
                // non-numeric keys make this attempt fail.
                return gson.fromJson(
                    src,
                    object : TypeToken<Map<Int, PhotoInfo>>() {}.type,
                )
            } catch (e: JsonParseException) {
                // Do nothing.
            }

            // Attempt to unmarshal single-item format.
            try {
                // A lone object is stored under key 0, the same key a one-entry map would most
                // naturally use.
                return mapOf(Pair(
                    0,
                    gson.fromJson(
                        src,
                        PhotoInfo::class.java,
                    )
                ))
            } catch (e: JsonParseException) {
                // Do nothing and continue to fallback.
            }

            // Fallback - unstructured data.
            return emptyMap()
        }
    }
}
