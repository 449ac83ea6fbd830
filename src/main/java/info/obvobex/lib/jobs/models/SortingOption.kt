/*
 * Sort keys a caller can pick from: hour, distance or status.
 */
package info.obvobex.lib.jobs.models

enum class SortingOption {
    HOUR, DISTANCE, STATUS
}
