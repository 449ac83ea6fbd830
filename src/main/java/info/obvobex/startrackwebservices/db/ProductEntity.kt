/*
 * Room row for the products table, keyed by id, holding catalog and category ids with their names,
 * a BigDecimal price and a deactivated flag.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

@Entity(tableName = "products")
data class ProductEntity(
    @PrimaryKey val id: Int,
    val code: String?,
    val name: String?,
    val catalogId: Int,
    val catalogName: String,
    val categoryId: Int,
    val categoryName: String,
    val price: BigDecimal,
    val description: String?,
    val pictureUrl: String?,
    val creationDatetimeIso: String,
    val deactivated: Boolean
)
