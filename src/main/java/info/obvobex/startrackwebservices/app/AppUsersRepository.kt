/*
 * Adapts the users DAO to the UsersRepository interface. Reads go straight to usersDao, and each
 * UserEntity is turned into a User model on the way out. Writes come from API data through
 * updateUsers, which replaces the stored users and then records the time of that replacement in
 * SharedPreferences.
 */
package info.obvobex.startrackwebservices.app

import android.content.SharedPreferences
import info.obvobex.apirepository.model.ApiUser
import info.obvobex.lib.jobs.models.User
import info.obvobex.lib.jobs.repository.UsersRepository
import info.obvobex.startrackwebservices.db.UserEntity
import info.obvobex.startrackwebservices.db.UsersDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AppUsersRepository(private val usersDao: UsersDao,
                         private val sharedPreferences: SharedPreferences) : UsersRepository {
    override suspend fun getUser(userId: Long): User? {
        return usersDao.getById(userId)?.toUser()
    }

    override fun getUsersAsFlow(): Flow<List<User>> {
        return usersDao.getAllAsFlow().map(List<UserEntity>::toUsersList)
    }

    override suspend fun getUsersAsList(): List<User> {
        return usersDao.getAllAsList().toUsersList()
    }

    override suspend fun getUsersByIds(userIds: List<Long>): List<User> {
        return usersDao.getByIds(userIds).toUsersList()
    }

    fun updateUsers(apiUsers: List<ApiUser>) {
        // An empty API list is ignored, so an empty response never wipes the stored users or moves
        // the timestamp.
        if (apiUsers.isNotEmpty()) {
            val entities = apiUsers.map(ApiUser::toUserEntity)
            usersDao.deleteAndInsert(entities)
            // The stamp is set only after deleteAndInsert returns, so an exception from the DAO
            // leaves the previous timestamp in place.
            lastUpdateTimestamp = System.currentTimeMillis()
        }
    }

    /**
     * Reads 0 until the first successful update.
     */
    var lastUpdateTimestamp: Long
        get() = sharedPreferences.getLong(PREF_USERS_UPDATE_TIMESTAMP, 0L)

        set(ts) {
            // apply() commits asynchronously, but the getter sees the new value at once.
            sharedPreferences.edit().putLong(PREF_USERS_UPDATE_TIMESTAMP, ts).apply()
        }

    companion object {
        private const val PREF_USERS_UPDATE_TIMESTAMP = "users_update_timestamp"
    }

}
