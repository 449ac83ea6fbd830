/*
 * Holds a catalog product read from JSON; each property names its JSON key explicitly, even where
 * the key matches the property name.
 */
package info.obvobex.apirepository.model

import com.google.gson.annotations.SerializedName

import java.math.BigDecimal

data class ApiProduct(
    @SerializedName("id") val id: Int?,
    @SerializedName("code") val code: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("catalog_id") val catalogId: Int,
    @SerializedName("catalog_name") val catalogName: String,
    @SerializedName("category_id") val categoryId: Int,
    @SerializedName("category_name") val categoryName: String,
    @SerializedName("price") val price: BigDecimal?,
    @SerializedName("description") val description: String?,
    @SerializedName("picture_url") val pictureUrl: String?,
    @SerializedName("creation_datetime_iso") val creationDatetimeIso: String?,
    @SerializedName("deactivated") val deactivated: Boolean = false
)
