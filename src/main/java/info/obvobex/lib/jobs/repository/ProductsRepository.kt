package info.obvobex.lib.jobs.repository

import info.obvobex.lib.jobs.models.Product
import kotlinx.coroutines.flow.Flow

/**
 * Products exposed as a flow, a list, by ids and by search.
 */
interface ProductsRepository {
    /**
     * Gets [Product]s as a flow.
     */
    fun getProductsAsFlow(): Flow<List<Product>>

    /**
     * Gets a list of [Product]s that match any of the given [productIds] as a list.
     */
    suspend fun getProductsByIds(productIds: List<Long>): List<Product>

    /**
     * Gets [Product]s as a list.
     */
    suspend fun getProductsAsList(): List<Product>

    /**
     * Searches for a [Product].
     *
     * @param constraint the constraint.
     */
    fun searchProduct(constraint: String?): List<Product>?
}
