/*
 * Stores, lists, fetches and deletes composed picture responses in the ComposedPictureResponses
 * table.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import info.obvobex.formslib.data.ComposedPictureResponse

@Dao
interface ComposedPictureResponseDao {
    @Insert
    fun insert(composedPictureResponses: List<ComposedPictureResponse>) : List<Long>

    @Query("SELECT * FROM ComposedPictureResponses")
    fun all() : List<ComposedPictureResponse>

    /**
     * Looks up a single row by its localId column.
     */
    @Query("SELECT * FROM ComposedPictureResponses WHERE localId = :id LIMIT 1")
    fun getById(id:Long) : ComposedPictureResponse

    @Delete
    fun delete(locator: ComposedPictureResponse)
}
