/*
 * Links an option value to the id of the question to jump to. Gson reads both from snake_case
 * keys, and the item can be passed through an Android Parcel.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class SkipLogicItem(
    @SerializedName("to_question_id")
    val toQuestionId: Int,
    @SerializedName("option_value")
    val optionValue: String
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(toQuestionId)
        parcel.writeString(optionValue)
    }

    companion object CREATOR : Parcelable.Creator<SkipLogicItem> {
        const val END_OF_FORM_INDICATOR = -1
        
        override fun createFromParcel(parcel: Parcel): SkipLogicItem {
            // Reads int then string to match writeToParcel; optionValue is asserted non-null, so a
            // parcel holding a null string throws.
            return SkipLogicItem(parcel.readInt(), parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<SkipLogicItem?> = arrayOfNulls(size)
    }
}
