/*
 * Holds one item's required description and its optional quantity, volume, weight and unit price.
 */
package info.obvobex.startrackwebservices.db

import java.math.BigDecimal

data class ItemEntity (
    val quantity: BigDecimal?,
    val description: String,
    val volume: BigDecimal?,
    val weight: BigDecimal?,
    val unitPrice: BigDecimal?
)
