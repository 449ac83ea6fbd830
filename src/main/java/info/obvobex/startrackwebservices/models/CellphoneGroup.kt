/*
 * Holds a named, colored group, listing its cellphones by id next to a separate count.
 */
package info.obvobex.startrackwebservices.models

data class CellphoneGroup(
    val id: Long = 0,
    val name: String = "",
    val color: String = "#000000",
    val cellphone_cnt: Int = 0,
    val cellphones: List<Long> = emptyList()
)
