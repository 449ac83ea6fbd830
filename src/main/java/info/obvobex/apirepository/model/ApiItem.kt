/*
 * Describes one job line item. Gson maps each field to its snake_case key, the amounts are
 * nullable BigDecimals, and ApiJob.toMap sends a list of these as one JSON string.
 */
package info.obvobex.apirepository.model

import com.google.gson.annotations.SerializedName

import java.math.BigDecimal

data class ApiItem(
    @SerializedName("quantity")
    val quantity: BigDecimal?,
    @SerializedName("description")
    val description: String,
    @SerializedName("volume")
    val volume: BigDecimal?,
    @SerializedName("weight")
    val weight: BigDecimal?,
    @SerializedName("unit_price")
    val unitPrice: BigDecimal?
)
