/*
 * Room access to the users table, offering reads by id, as a Flow or as a list, plus bulk replace.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface UsersDao {
    @Query("SELECT * FROM users")
    fun getAllAsFlow(): Flow<List<UserEntity>>

    /**
     * Returns null when no user has this id.
     */
    @Query("SELECT * FROM users WHERE id = :id")
    fun getById(id: Long) : UserEntity?

    @Query("SELECT * FROM users WHERE id IN(:ids)")
    fun getByIds(ids: List<Long>): List<UserEntity>

    @Query("SELECT * FROM users")
    fun getAllAsList(): List<UserEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(users: List<UserEntity>): List<Long>

    @Query("DELETE FROM users")
    fun deleteAll()

    /**
     * Runs as one transaction, so the table is replaced wholesale and users missing from the list
     * are removed.
     */
    @Transaction
    fun deleteAndInsert(users: List<UserEntity>) {
        deleteAll()
        insert(users)
    }
}
