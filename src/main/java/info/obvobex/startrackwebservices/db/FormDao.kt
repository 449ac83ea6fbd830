/*
 * Gives Room access to the form table, split by the isInspection flag. Inspection forms are read
 * as flows and the others as lists or flows filtered by id. Forms are written with
 * replace-on-conflict inserts, updates and deletes, and deleteAllAndInsert swaps the whole table
 * in one transaction.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
interface FormDao {

    /**
     * Both steps run in one transaction, so a failed insert rolls back the delete and the old
     * forms stay.
     */
    @Transaction
    fun deleteAllAndInsert(forms: List<Form>) {
        deleteAll()
        insert(forms)
    }

    @Query("SELECT * FROM form WHERE isInspection = 0")
    fun getNonInspectionFormsList(): List<Form>

    @Query("SELECT id FROM form")
    fun idList(): List<Long>

    @Query("SELECT * FROM form WHERE serverId is :serverId LIMIT 1")
    fun getByServerId(serverId: Long): Form?

    @Query("SELECT * FROM form WHERE isInspection = 0 AND id in (:formIds)")
    fun getNonInspectionFormsListByIdsAsFlow(formIds: List<Long>): Flow<List<Form>>

    @Query("SELECT * FROM form WHERE isInspection = 0 AND id in (:formIds)")
    fun getNonInspectionFormsListByIds(formIds: List<Long>): List<Form>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(forms: List<Form>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(form: Form)

    @Update
    fun update(vararg forms: Form)

    @Delete
    fun delete(forms: List<Form>)

    @Query("DELETE FROM form")
    fun deleteAll()

    /**
     * Keeps only the forms whose id is in ids, and an empty list deletes every form.
     */
    @Query("DELETE FROM form WHERE id NOT IN (:ids)")
    fun deleteNotInIds(ids: List<Long>)

    @Query("DELETE FROM form WHERE id IN (:ids)")
    fun deleteByIds(ids: List<Long>)

    @Query("SELECT * FROM form WHERE isInspection = 1")
    fun getInspectionForms(): Flow<List<Form>>

    @Query("SELECT COUNT(*) FROM form WHERE isInspection = 1")
    fun getInspectionFormsCount(): Flow<Int>

}
