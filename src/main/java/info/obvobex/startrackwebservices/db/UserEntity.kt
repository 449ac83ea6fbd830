/*
 * Room row for the users table keyed by id; every other field, including the groupIds list, may be
 * null.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "users")
class UserEntity (
    @PrimaryKey
    val id: Long,
    val name: String?,
    val username: String?,
    val email: String?,
    val pictureUrl: String?,
    val phone: String?,
    val mobile: String?,
    val groupIds: List<Long>?
)
