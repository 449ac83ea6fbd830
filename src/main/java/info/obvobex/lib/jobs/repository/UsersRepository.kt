package info.obvobex.lib.jobs.repository

import info.obvobex.lib.jobs.models.User
import kotlinx.coroutines.flow.Flow

/**
 * getUsersAsList and getUser may return null; getUsersByIds always returns a list.
 */
interface UsersRepository {
    /**
     * Gets [User]s as a flow.
     */
    fun getUsersAsFlow(): Flow<List<User>>

    /**
     * Gets a list of [User]s that match the given [userIds] as a list.
     */
    suspend fun getUsersByIds(userIds: List<Long>): List<User>

    /**
     * Gets [User]s as a list.
     */
    suspend fun getUsersAsList(): List<User>?

    /**
     * Gets a [User].
     *
     * @param userId the user id.
     */
    suspend fun getUser(userId: Long): User?
}
