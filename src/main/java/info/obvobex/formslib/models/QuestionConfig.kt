/*
 * Carries per-question options that Gson decodes from JSON through the serialized names, and
 * copies them across a Parcel. writeToParcel and CREATOR.createFromParcel must handle the fields
 * in the same order. Each nullable value gets a leading 0/1 presence flag before its content, so
 * the reader knows whether to read on.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class QuestionConfig(
    @SerializedName("allow_gallery") val allowGallery: Boolean?,
    @SerializedName("allow_multiple") val allowMultiple: Boolean?,
    @SerializedName("currency_symbol") val currencySymbol: String?,
    @SerializedName("scale_labels") val scaleLabels: ScaleLabels?
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A nullable Boolean takes up to two ints: null writes just 0, false writes 1 then 0, and
        // true writes 1 then 1.
        when(allowGallery) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                dest.writeInt(if (allowGallery) 1 else 0)
            }
        }

        when(allowMultiple) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                dest.writeInt(if (allowMultiple) 1 else 0)
            }
        }

        // No flag here: writeString records a null string itself, and readString gives null back.
        dest.writeString(currencySymbol)

    when(scaleLabels) {
            null -> dest.writeInt(0)
            else -> {
                dest.writeInt(1)
                // ScaleLabels writes its own fields inline, so its CREATOR must read them right
                // after the flag.
                scaleLabels.writeToParcel(dest, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<QuestionConfig> {
        override fun createFromParcel(parcel: Parcel): QuestionConfig {
            return QuestionConfig(
                allowGallery = when(parcel.readInt()) {
                    0 -> null
                    else -> parcel.readInt() != 0
                },
                allowMultiple = when(parcel.readInt()) {
                    0 -> null
                    else -> parcel.readInt() != 0
                },
                currencySymbol = parcel.readString(),
                scaleLabels = when(parcel.readInt()) {
                    0 -> null
                    else -> ScaleLabels.CREATOR.createFromParcel(parcel)
                }
            )
        }

        override fun newArray(size: Int): Array<QuestionConfig?> {
            return arrayOfNulls(size)
        }
    }

}
