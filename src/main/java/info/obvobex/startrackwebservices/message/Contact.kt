/*
 * A contact or, with isGroup set, a group; every field defaults.
 */
package info.obvobex.startrackwebservices.message

data class Contact(
    val id: String = "",
    val name: String = "",
    val phoneNumber: String = "",
    val color: Int = 0,
    val isGroup: Boolean = false,
)
