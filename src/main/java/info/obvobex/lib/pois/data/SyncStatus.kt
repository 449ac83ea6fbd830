/*
 * Each status carries the integer saved in the database; UNKNOWN saves null.
 */
package info.obvobex.lib.pois.data

enum class SyncStatus(val value: Int?) {
    SYNCED(0),
    ERROR(1),
    PENDING(2),
    UNKNOWN(null)
}
