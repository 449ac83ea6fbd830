/*
 * Holds a display label and an integer value for a question column and passes them through a
 * Parcel.
 */
package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

class QuestionColumn(
	var display:String = "",
	var value:Int = 0
) : Parcelable {
	override fun toString(): String {
		return "Row[$value, $display]"
	}

	override fun describeContents():Int = 0

	override fun writeToParcel(out: Parcel, flags:Int) {
		out.writeString(display)
		out.writeInt(value)
	}

	class Creator : Parcelable.Creator<QuestionColumn> {
		/**
		 * Reads the fields in the order writeToParcel wrote them; a null display string throws
		 * here.
		 */
		override fun createFromParcel(parcel:Parcel) = QuestionColumn(parcel.readString()!!, parcel.readInt())
		override fun newArray(size:Int) = arrayOfNulls<QuestionColumn>(size)
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<QuestionColumn> = Creator()
	}
}
