/*
 * Holds one selectable answer of a question, with an optional nested list of QuestionDef
 * sub-questions, and passes it through an Android Parcel. writeToParcel and createFromParcel must
 * stay in step: first four scalar fields, then a presence flag, then a count, then each
 * sub-question, which QuestionDef writes and reads itself.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

class QuestionOption(
    private var index: Int = 0,
    var display: String = "",
    var value: String = "",
    var description: String? = null,
    var subQuestions: ArrayList<QuestionDef>? = null
) : Parcelable {

    override fun toString(): String {
        return "$index $display"
    }

    /**
     * Counts each direct sub-question plus, recursively, that sub-question's own count via
     * getSubQuestionCount. For example, two sub-questions where one has three children gives 5,
     * and a null list gives 0.
     */
    val subQuestionCount: Int
        get() {
            var count = 0
            if (subQuestions != null) {
                for (question in subQuestions!!) {
                    count++
                    count += question.getSubQuestionCount()
                }
            }
            return count
        }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(index)
        dest.writeString(display)
        dest.writeString(value)
        dest.writeString(description)

        val subQs = subQuestions
        // A flag of 0 marks a null list, which stays distinct from an empty list written as 1
        // followed by size 0.
        if (subQs == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(subQs.size)
            for (sub in subQs) {
                sub.writeToParcel(dest, flags)
            }
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<QuestionOption> {
        override fun createFromParcel(parcel: Parcel): QuestionOption {
            val index = parcel.readInt()
            // Non-null asserted, so a parcel holding a null display or value throws here.
            val display = parcel.readString()!!
            val value = parcel.readString()!!
            val description = parcel.readString()

            var subQuestions: ArrayList<QuestionDef>? = null
            if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                subQuestions = ArrayList<QuestionDef>(size)
                for (i in 0 until size) {
                    subQuestions!!.add(info.obvobex.formslib.models.QuestionDef.CREATOR.createFromParcel(parcel))
                }
            }

            return QuestionOption(index, display, value, description, subQuestions)
        }

        override fun newArray(size: Int): Array<QuestionOption?> {
            return arrayOfNulls(size)
        }
    }
}
