/*
 * A row of a question, holding a display label and an integer value, that can be passed through an
 * Android Parcel.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

class QuestionRow(
    var display: String = "",
    var value: Int = 0
) : Parcelable {

    override fun toString(): String = "Row[$value, $display]"

    override fun describeContents(): Int = 0

    /**
     * createFromParcel reads these back in the same order, display then value, so the two must
     * change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(display)
        dest.writeInt(value)
    }

    companion object CREATOR : Parcelable.Creator<QuestionRow> {
        override fun createFromParcel(parcel: Parcel): QuestionRow {
            return QuestionRow(parcel.readString()!!, parcel.readInt())
        }

        override fun newArray(size: Int): Array<QuestionRow?> {
            return arrayOfNulls(size)
        }
    }
}
