/*
 * Parcelable pairing of a display label with a phone number string.
 */
package info.obvobex.formslib.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ExternalPhone (val label: String, val phone: String): Parcelable
