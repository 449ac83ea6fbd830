/*
 * Holds a job type's numeric id and name, passable between Android components via Parcelable.
 */
package info.obvobex.lib.jobs.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class JobType(
    val id: Long,
    val name: String,
) : Parcelable
