/*
 * Groups loop options with their sub-questions and writes both to a Parcel as a count followed by
 * the items: first the options, then the questions. Both lists are non-null, so unlike QuestionDef
 * there is no presence flag. createFromParcel reads them back in the same order.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

class QuestionLoop(
    var loopOptions: ArrayList<LoopOption> = ArrayList(),
    var subQuestions: ArrayList<QuestionDef> = ArrayList()
) : Parcelable {

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        loopOptions.also {
            dest!!.writeInt(it.size)
            it.forEach { loopOption -> loopOption.writeToParcel(dest, flags) }
        }
        subQuestions.also {
            // Each QuestionDef may itself hold a QuestionLoop, so this recurses as deep as the
            // nesting goes.
            dest!!.writeInt(it.size)
            it.forEach { qdef -> qdef.writeToParcel(dest, flags) }
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<QuestionLoop> {
        override fun createFromParcel(parcel: Parcel): QuestionLoop {
            // Starts from the default empty lists and replaces both, in order, inside apply.
            return QuestionLoop().apply {
                loopOptions = ArrayList<LoopOption>().also { options ->
                    val loolen = parcel.readInt()
                    repeat(loolen) {
                        options.add(LoopOption.CREATOR.createFromParcel(parcel))
                    }
                }
                subQuestions = ArrayList<QuestionDef>().also { questions ->
                    val qdeflen = parcel.readInt()
                    repeat(qdeflen) {
                        questions.add(QuestionDef.CREATOR.createFromParcel(parcel))
                    }
                }
            }
        }

        override fun newArray(size: Int): Array<QuestionLoop?> {
            return arrayOfNulls(size)
        }
    }

}
