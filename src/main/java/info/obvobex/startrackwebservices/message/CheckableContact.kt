/*
 * Pairs a Contact with a mutable check flag, unchecked by default.
 */
package info.obvobex.startrackwebservices.message

data class CheckableContact(
    val contact: Contact,
    var isChecked: Boolean = false,
)
