/*
 * Parcelable pair of strings holding an area's northeast and southwest corners.
 */
package info.obvobex.formslib.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class Area (val northeast: String, val southwest: String): Parcelable
