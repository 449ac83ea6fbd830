/*
 * Describes when a question is shown: another question's answer, found by questionId, is compared
 * against answerValue. The comparison is kept as raw text and is turned into a Condition only when
 * condition() is called.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

data class VisibilityCondition(
    private val condition: String,
    val questionId: Int,
    val answerValue: String
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(condition)
        parcel.writeInt(questionId)
        parcel.writeString(answerValue)
    }

    /**
     * Matching is case-sensitive, so any text other than exactly "equals" or "notEquals", such as
     * "Equals", maps to UNKNOWN.
     */
    fun condition(): Condition = when (condition) {
        "equals" -> Condition.EQUALS
        "notEquals" -> Condition.NOT_EQUALS
        else -> Condition.UNKNOWN
    }

    companion object CREATOR : Parcelable.Creator<VisibilityCondition> {
        override fun createFromParcel(parcel: Parcel): VisibilityCondition {
            return VisibilityCondition(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<VisibilityCondition?> = arrayOfNulls(size)
    }
}
