/*
 * Room access to the products table, with reads as a Flow or a list, a name search, and bulk
 * insert or replace.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductsDao {
    @Query("SELECT * FROM products")
    fun allAsFlow(): Flow<List<ProductEntity>>

    @Query("SELECT * FROM products WHERE id IN(:productIds)")
    fun getByIds(productIds: List<Long>): List<ProductEntity>

    @Query("SELECT * FROM products")
    fun allAsList(): List<ProductEntity>

    /**
     * Case-insensitive substring match on name. Rows with a null name never match, and % or _ in
     * the constraint act as wildcards.
     */
    @Query("SELECT * FROM products WHERE UPPER(name) LIKE UPPER('%' || :constraint || '%')")
    fun searchProduct(constraint: String): List<ProductEntity>

    /**
     * Rows with an existing id are replaced; the returned list holds the row ids.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(products: List<ProductEntity>): List<Long>

    @Query("DELETE FROM products")
    fun deleteAll()

    /**
     * Delete and insert share one transaction, so if the insert fails the delete is rolled back.
     */
    @Transaction
    fun deleteAndInsert(list: List<ProductEntity>) {
        deleteAll()
        insert(list)
    }
}
