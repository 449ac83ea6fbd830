/*
 * Parcelable user record whose contact fields and group ids may each be null; only id is required.
 */
package info.obvobex.lib.jobs.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class User(
        val id: Long,
        val name: String?,
        val username: String?,
        val email: String?,
        val pictureUrl: String?,
        val phone: String?,
        val mobile: String?,
        val groupIds: List<Long>?) : Parcelable
