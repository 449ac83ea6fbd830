package info.obvobex.formslib.models

import android.os.Parcel
import android.os.Parcelable

/*
 * Structure that holds options for the
 * loop item that allows the user to select the number
 * of repetitions for an item.
 */
class LoopOption(var value: String = "", var times:Int = 0) : Parcelable {
	override fun describeContents():Int = 0

	override fun writeToParcel(out:Parcel, flags: Int) {
		out.writeString(value)
		out.writeInt(times)
	}

	class Creator : Parcelable.Creator<LoopOption> {
		/**
		 * The read order must match writeToParcel: the string first, then the int.
		 */
		override fun createFromParcel(parcel: Parcel)
			= LoopOption(parcel.readString()!!, parcel.readInt())

		override fun newArray(size: Int) = arrayOfNulls<LoopOption>(size)
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<LoopOption> = Creator()
	}
}
