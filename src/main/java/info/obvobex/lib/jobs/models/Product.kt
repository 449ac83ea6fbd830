/*
 * Immutable product record carrying catalog and category ids and names; price is a BigDecimal,
 * while code, name, description and picture URL may be null.
 */
package info.obvobex.lib.jobs.models

import java.math.BigDecimal

data class Product(
    val id: Int,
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
