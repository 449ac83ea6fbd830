/*
 * Carries a form response's id, name, timestamp and form id, made Parcelable so Android components
 * can pass it to one another.
 */
package info.obvobex.lib.jobs

import android.os.Parcel
import android.os.Parcelable

data class FormResult(var responseId: Long, val formName: String, val timestamp: Long, val formId: Long) : Parcelable {
    /**
     * Fields are written in declaration order, and createFromParcel must read them back in exactly
     * that order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(responseId)
        parcel.writeString(formName)
        parcel.writeLong(timestamp)
        parcel.writeLong(formId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android looks up that static field to rebuild
     * Parcelable objects.
     */
    companion object CREATOR : Parcelable.Creator<FormResult> {
        override fun createFromParcel(parcel: Parcel): FormResult {
            return FormResult(
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<FormResult?> {
            return arrayOfNulls(size)
        }
    }
}
