/*
 * Adapts ProductsDao to the library ProductsRepository. Every read path (search, lookup by ids,
 * the full list and the Flow) turns ProductEntity rows into Product models through toProductList.
 * insertAll goes the other way: it converts API products to entities and hands them to
 * deleteAndInsert.
 */
package info.obvobex.startrackwebservices.app

import info.obvobex.apirepository.model.ApiProduct
import info.obvobex.lib.jobs.models.Product
import info.obvobex.lib.jobs.repository.ProductsRepository
import info.obvobex.startrackwebservices.db.ProductsDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AppProductsRepository(
    private val productsDao: ProductsDao,
) : ProductsRepository {
    override fun searchProduct(constraint: String?): List<Product> {
        // A null constraint is searched as an empty string.
        return productsDao.searchProduct(constraint ?: "").toProductList()
    }

    override suspend fun getProductsByIds(productIds: List<Long>): List<Product> {
        return productsDao.getByIds(productIds).toProductList()
    }

    override suspend fun getProductsAsList(): List<Product> {
        return productsDao.allAsList().toProductList()
    }

    override fun getProductsAsFlow(): Flow<List<Product>> {
        return productsDao.allAsFlow().map { it.toProductList() }
    }

    fun insertAll(products: List<ApiProduct>) {
        // Products that arrive without an id are stored with id -1, as set in toProductEntity.
        productsDao.deleteAndInsert(products.map { it.toProductEntity() })
    }
}
