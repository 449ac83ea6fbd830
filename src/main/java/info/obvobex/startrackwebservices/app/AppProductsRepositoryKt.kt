/*
 * Mappings between the API product, the stored ProductEntity and the library Product model. The
 * conversion from the API fills in defaults for nullable fields, and the conversion from an entity
 * copies each field unchanged.
 */
@file:JvmName("AppProductsRepositoryKt")

package info.obvobex.startrackwebservices.app

import info.obvobex.apirepository.model.ApiProduct
import info.obvobex.lib.jobs.models.Product
import info.obvobex.startrackwebservices.db.ProductEntity
import java.math.BigDecimal

/**
 * A null id becomes -1, a null price becomes BigDecimal.ZERO and a null creation time becomes an
 * empty string. All other fields are copied as they are.
 */
fun ApiProduct.toProductEntity(): ProductEntity {
    return ProductEntity(
        id = id ?: -1,
        code = code,
        name = name,
        catalogId = catalogId,
        catalogName = catalogName,
        categoryId = categoryId,
        categoryName = categoryName,
        price = price ?: BigDecimal.ZERO,
        description = description,
        pictureUrl = pictureUrl,
        creationDatetimeIso = creationDatetimeIso ?: "",
        deactivated = deactivated,
    )
}

fun ProductEntity.toProduct(): Product {
    return Product(
        id = id,
        code = code,
        name = name,
        catalogId = catalogId,
        catalogName = catalogName,
        categoryId = categoryId,
        categoryName = categoryName,
        price = price,
        description = description,
        pictureUrl = pictureUrl,
        creationDatetimeIso = creationDatetimeIso,
        deactivated = deactivated,
    )
}

/**
 * Keeps the order of the input list, and an empty list maps to an empty list.
 */
fun List<ProductEntity>.toProductList(): List<Product> {
    return this.map { it.toProduct() }
}
