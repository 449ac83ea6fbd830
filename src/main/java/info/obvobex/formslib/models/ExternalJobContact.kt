/*
 * Parcelable job contact that checks for usable contact details and joins them for display.
 */
package info.obvobex.formslib.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ExternalJobContact (val title: String,
                      val startDateTime: Long,
                      val contactName: String?,
val contactEmail: String?,
val contactPhone: String?): Parcelable{

    /**
     * A phone counts only if it is non-blank and longer than two characters, so phone "+1" with no
     * email gives false.
     */
    fun hasContactInfo(): Boolean = (!contactEmail.isNullOrBlank() || (!contactPhone.isNullOrBlank() && (contactPhone.length > 2)))
    fun contactInfoStr() : String {
        return listOfNotNull(
            contactEmail,
            contactPhone
        ).filter { it.isNotBlank() }.joinToString(", ")
    }

}
