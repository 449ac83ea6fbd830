/*
 * Holds a tracker user's id, name and color, nothing more.
 */
package info.obvobex.startrackwebservices.models

class TrackerUserStatus(
    val id: Long,
    val name: String,
    val color: String
) {
}
